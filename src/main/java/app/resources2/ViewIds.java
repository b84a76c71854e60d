package app.resources2;

import app.R;

/**
 * Views of the toast layout. actionLabel is the toast's action text, the same view as
 * actionButton.
 */
public final class ViewIds {
    public static int accent = R.id.accent;
    public static int actionButton = R.id.actionButton;
    public static int actionContainer = R.id.actionContainer;
    public static int actionIcon = R.id.actionIcon;
    public static int actionLabel = R.id.actionButton;
    public static int animatedView = R.id.animatedView;
    public static int icon = R.id.icon;
    public static int iconContainer = R.id.iconContainer;
    public static int message = R.id.message;
    public static int progressBar = R.id.progressBar;
    public static int secondaryMessage = R.id.secondaryMessage;
    public static int toastContent = R.id.toastContent;
}
