package app.bus.generated.callback

import android.view.View

/**
 * The click callback that the binding classes of app/promotion/binding hand to their views: a click
 * goes back to the binding with the id of the view that was clicked.
 */
class OnClickListener(private val listener: OnClickListenerOwner, private val sourceId: Int) : View.OnClickListener {

    override fun onClick(view: View) = listener._internalCallbackOnClick(sourceId, view)

    interface OnClickListenerOwner {
        fun _internalCallbackOnClick(sourceId: Int, callbackArg_0: View)
    }
}
