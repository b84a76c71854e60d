package app.extensions

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import app.dialog.ChoiceDialogFragment

/**
* Set a fragment result listener that will be called with a positive result
* returned by [ChoiceDialogFragment].
*/
fun FragmentManager.setFragmentResultListener(
    requestKey: String,
    lifecycleOwner: LifecycleOwner,
    onResult: ((Bundle) -> Unit)?
) {
    // Results that are not positive are dropped here, because onNegative is null.
    setFragmentResultListenerWithCallbacks(
        requestKey = requestKey,
        lifecycleOwner = lifecycleOwner,
        onPositive = onResult,
        onNegative = null
    )
}

/**
* Sets a fragment result listener that calls [onPositive] for a positive result of
* [ChoiceDialogFragment] and [onNegative] otherwise. Nothing is set if both are null.
*/
fun FragmentManager.setFragmentResultListenerWithCallbacks(
    requestKey: String,
    lifecycleOwner: LifecycleOwner,
    onPositive: ((Bundle) -> Unit)?,
    onNegative: ((Bundle) -> Unit)?,
) {
    // With neither callback there is nothing to deliver, so no listener is registered and any
    // earlier one for requestKey stays.
    if(onPositive == null && onNegative == null) {
        return
    }
    // Replaces any earlier listener for requestKey. Every result not marked positive goes to
    // onNegative.
    setFragmentResultListener(requestKey, lifecycleOwner) { requestKey, result ->
        if (ChoiceDialogFragment.wasPositiveClicked(result)) {
            onPositive?.invoke(result)
        } else {
            onNegative?.invoke(result)
        }
    }
}
