/*
 * Callbacks that receive the index of a choice when it is selected or confirmed.
 */
package app.dialog

interface ChoiceListener {
    fun onChoiceSelected(index: Int)
    fun onChoiceConfirmed(index: Int)
}
