/*
 * Supplies a ViewModelProvider with RouteMapViewModel instances built from the repository, stop
 * selection, icon generator and colors that it was given.
 */
package app.map

import androidx.annotation.ColorInt
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.route.RouteRepository
import com.google.maps.android.ui.IconGenerator

class RouteMapViewModelFactory(
    private val repository: RouteRepository,
    private val isDetailed: Boolean,
    private val selectedStopId: Int? = null,
    private val iconGenerator: IconGenerator,
    @param:ColorInt private val selectedColor: Int,
    @param:ColorInt private val defaultColor: Int,
) : ViewModelProvider.Factory {

    /**
     * modelClass is not consulted: every request gets a new RouteMapViewModel, cast to the
     * requested type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return RouteMapViewModel(
            repository,
            isDetailed,
            selectedStopId,
            iconGenerator,
            selectedColor,
            defaultColor
        ) as T
    }
}
