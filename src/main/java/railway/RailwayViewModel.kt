/*
 * Holds railway data as a Result in LiveData, loaded from RailwayRepository when fetchData is
 * called, and deletes old train files on a background dispatcher.
 */
package railway

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.extensions.launchSafely
import com.quatador.mobile.client.android.abu.bus.railway.TrainHelper
import app.theme.ThemeAccessor
import kotlinx.coroutines.launch

class RailwayViewModel(private val repository: RailwayRepository = RailwayRepository()) : ViewModel() {

    private val resultLiveData = MutableLiveData<Result<RailwayData>>()
    val result: LiveData<Result<RailwayData>> = resultLiveData

    fun fetchData() {
        viewModelScope.launchSafely {
            resultLiveData.value = repository.getRailwayData()
        }
    }

    fun clearResult() {
        // Observers get null after this call, so they must read null as no result.
        resultLiveData.value = null
    }

    fun clearExpiredTrainData(context: Context) {
        viewModelScope.launch(ThemeAccessor.getIoDispatcher()) {
            // Passes applicationContext so the coroutine does not keep a reference to the caller's
            // context.
            TrainHelper.deleteOldFiles(context.applicationContext, false)
        }
    }

}
