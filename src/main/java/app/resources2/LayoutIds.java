/*
 * Holds the ids of the toast layout and its container layout as static fields.
 */
package app.resources2;

import app.R;

public final class LayoutIds {
    public static int toast = R.layout.toast;
    public static int toastContainer = R.layout.toast_container;
}
