package app.extensions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Skips the first value emitted by this [LiveData] and forwards every later one.
 * The derived [MediatorLiveData] will not propagate the value back into upstream.
 */
fun <T> LiveData<T>.skipInitialValue(): LiveData<T> =
    MediatorLiveData<T>().also { result ->
        var isFirst = true
        // Only the first delivery ever is dropped; a redelivery after going inactive and active
        // again is forwarded.
        result.addSource(this) { value ->
            if (isFirst) {
                isFirst = false
            } else {
                result.value = value
            }
        }
    }
