package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import privacy.R;

/**
 * View binding of layout privacy_settings: a toolbar above the list of privacy links.
 */
public final class PrivacySettingsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final Toolbar toolbar;
    @NonNull
    public final ListView linkList;

    private PrivacySettingsBinding(@NonNull LinearLayout rootView, @NonNull Toolbar toolbar, @NonNull ListView linkList) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.linkList = linkList;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PrivacySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.privacy_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PrivacySettingsBinding bind(@NonNull View rootView) {
        return new PrivacySettingsBinding((LinearLayout) rootView, rootView.findViewById(R.id.toolbar), rootView.findViewById(R.id.link_list));
    }
}
