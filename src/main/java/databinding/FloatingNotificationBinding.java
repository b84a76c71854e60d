package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.quatador.mobile.platform.phoenix.core.R;

/**
 * View binding of layout floating_notification: an icon on its background, title, content, close button and two buttons.
 */
public final class FloatingNotificationBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;
    @NonNull
    public final FrameLayout leftBackground;
    @NonNull
    public final ImageView phoenixFloatingNotificationIcon;
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView content;
    @NonNull
    public final LinearLayout buttonContainer;
    @NonNull
    public final Button phoenixFloatingNotificationButton1;
    @NonNull
    public final Button phoenixFloatingNotificationButton2;

    private FloatingNotificationBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout leftBackground, @NonNull ImageView phoenixFloatingNotificationIcon, @NonNull ImageView closeButton, @NonNull TextView title, @NonNull TextView content, @NonNull LinearLayout buttonContainer, @NonNull Button phoenixFloatingNotificationButton1, @NonNull Button phoenixFloatingNotificationButton2) {
        this.rootView = rootView;
        this.leftBackground = leftBackground;
        this.phoenixFloatingNotificationIcon = phoenixFloatingNotificationIcon;
        this.closeButton = closeButton;
        this.title = title;
        this.content = content;
        this.buttonContainer = buttonContainer;
        this.phoenixFloatingNotificationButton1 = phoenixFloatingNotificationButton1;
        this.phoenixFloatingNotificationButton2 = phoenixFloatingNotificationButton2;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FloatingNotificationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.floating_notification, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FloatingNotificationBinding bind(@NonNull View rootView) {
        return new FloatingNotificationBinding((LinearLayout) rootView, rootView.findViewById(R.id.left_background), rootView.findViewById(R.id.phoenix_floating_notification_icon), rootView.findViewById(R.id.close_button), rootView.findViewById(R.id.title), rootView.findViewById(R.id.content), rootView.findViewById(R.id.button_container), rootView.findViewById(R.id.phoenix_floating_notification_button1), rootView.findViewById(R.id.phoenix_floating_notification_button2));
    }
}
