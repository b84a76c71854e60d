package fragment;

import androidx.fragment.app.Fragment;

/**
 * A fragment whose listener SuperToastManager hands back, by tag, when the toast moves to a new
 * activity.
 */
public class ToastFragment extends Fragment {
    private FragmentListener fragmentListener;

    public void setFragmentListener(FragmentListener listener) {
        this.fragmentListener = listener;
    }

    public interface FragmentListener {
    }
}
