package app.extensions

/**
 * When displaying a toast, we have the option to display an action with it. This is a simple data class
 * that allows use to append an action to initiate from that toast.
 *
 * @property actionText The text to assign to the action.
 * @property onActionClicked The callback from clicking the action to forward additional information to the class displaying the toast.
 */
data class ToastAction(val actionText: String, val onActionClicked: () -> Unit)
