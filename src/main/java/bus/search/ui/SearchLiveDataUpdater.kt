/*
 * Writes a keyboard state into LiveData only when it is non-null and differs from the current
 * value, so observers are not notified of repeats.
 */
package bus.search.ui

import androidx.lifecycle.MutableLiveData
import com.quatador.mobile.client.android.abu.bus.search.KeyboardState

object SearchLiveDataUpdater {
    fun setSearchValue(data: MutableLiveData<KeyboardState>, value: KeyboardState?) =
        setIfChanged(data, value)

    private fun setIfChanged(data: MutableLiveData<KeyboardState>, value: KeyboardState?){
        if (value == null) return

        val oldValue = data.value
        if (value != oldValue){
            data.value = value
        }
    }
}
