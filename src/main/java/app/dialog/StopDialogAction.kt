package app.dialog

/**
 * The choice pending in the add-stop dialog: a listed group, the name typed for a new group, or
 * none.
 */
sealed class StopDialogAction {
    object StopDialogClearAction : StopDialogAction()
    data class StopDialogSelectAction(val index: Int) : StopDialogAction()
    data class StopDialogTextAction(val text: String) : StopDialogAction()
}
