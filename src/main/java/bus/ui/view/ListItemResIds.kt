/*
 * Groups an illustration drawable and three string resource ids for a list item.
 */
package bus.ui.view

import bus.R

object ListItemResIds {
    val firstResId: Int = R.drawable.illustration

    val secondResId: Int = R.string.list_item_text_1

    val thirdResId: Int = R.string.list_item_text_2

    val fourthResId: Int = R.string.list_item_text_3
}
