/*
 * Groups an illustration drawable and two string resource ids for a dialog.
 */
package bus.ui.view

import bus.R

object DialogResIds {
    val firstResId: Int = R.drawable.illustration

    val secondResId: Int = R.string.dialog_text_1

    val thirdResId: Int = R.string.dialog_text_2
}
