package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quatador.mobile.platform.phoenix.core.R;

/**
 * View binding of layout auto_sign_in_dialog: the account picture and the sign-in message.
 */
public final class AutoSignInDialogBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;
    @NonNull
    public final LinearLayout toastContainer;
    @NonNull
    public final ImageView accountImage;
    @NonNull
    public final TextView signInMessage;

    private AutoSignInDialogBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout toastContainer, @NonNull ImageView accountImage, @NonNull TextView signInMessage) {
        this.rootView = rootView;
        this.toastContainer = toastContainer;
        this.accountImage = accountImage;
        this.signInMessage = signInMessage;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AutoSignInDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.auto_sign_in_dialog, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AutoSignInDialogBinding bind(@NonNull View rootView) {
        return new AutoSignInDialogBinding((FrameLayout) rootView, rootView.findViewById(R.id.toast_container), rootView.findViewById(R.id.account_image), rootView.findViewById(R.id.sign_in_message));
    }
}
