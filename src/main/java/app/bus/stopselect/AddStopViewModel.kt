/*
 * Backs a screen where the user picks a favorites group for a stop: an existing group or a new
 * one. Repository groups and the chosen index are merged into one LiveData list whose first item
 * is the new-group entry, followed by the existing groups, each flagged as selected or not.
 * Selections apply only once that list has Loaded status. Add and reload calls run repository work
 * via withContext inside viewModelScope, and uncaught exceptions are logged.
 */
package app.bus.stopselect

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import app.bus.stopselect.AddStopViewModel.AddStopListItem.ExistedGroup
import app.bus.stopselect.AddStopViewModel.AddStopListItem.NewGroup

import app.theme.ThemeAccessor

import app.extensions.postErrorIfAny

import app.transit.Stop

import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity.FavoriteStop
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceResult
import com.quatador.mobile.client.android.abu.bus.model.preference.status.PreferenceStatus

import com.yahoo.mobile.client.share.logging.Log

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AddStopViewModel(private val repository: StopRepository = StopRepository()) : ViewModel() {

  private val exceptionHandler = LoggingExceptionHandler()
  /**
   * Used as the context for withContext, so each repository call runs here rather than on the
   * launching dispatcher.
   */
  private val scope = ThemeAccessor.getIoDispatcher()
  private val groups = repository.getGroups()
  private val selectedIndex = MutableLiveData<Int>()
  private val errors = MutableLiveData<Throwable?>()
  val groupItems: LiveData<PreferenceResult<List<AddStopListItem>>>

  init {
    val complete = MediatorLiveData<PreferenceResult<List<AddStopListItem>>>()
    complete.addSource(groups) { onGroupsChanged(complete, it) }
    complete.addSource(selectedIndex) {
      // With no list yet, the index is applied later, when onGroupsChanged reads
      // selectedIndex.value.
      val oldValue = complete.value ?: return@addSource
      if (oldValue.status == PreferenceStatus.Loaded) {
        val newValue =
            oldValue.data.mapIndexed { index: Int, item: AddStopListItem ->
              val selected = it != null && index == it
              when (item) {
                is NewGroup -> item.copy(selected = selected)
                is ExistedGroup -> item.copy(selected = selected)
              }
            }
        complete.value = oldValue.copy(data = newValue)
      }
    }

    groupItems = complete
  }

  private val errorsView: LiveData<Throwable?> = errors

  private fun onGroupsChanged(
      complete: MediatorLiveData<PreferenceResult<List<AddStopListItem>>>,
      newResult: PreferenceResult<List<FavoriteStop>>
  ) {
    // With no selection, MIN_VALUE matches neither position 0 nor any index + 1 (always at least
    // 1), so nothing is flagged.
    val currentSelectedIndex = selectedIndex.value ?: Int.MIN_VALUE
    // List index 0 is the new-group entry, existing groups follow it.
    val header = listOf(NewGroup(selected = currentSelectedIndex == 0, index = 0))
    complete.value =
        PreferenceResult(
            header +
                newResult.data.mapIndexed { index, it ->
                  ExistedGroup(
                      it.group.name, currentSelectedIndex == index + 1, it.group.id)
                },
            newResult.status)
  }

  fun addStopToGroup(
      stop: Stop,
      selectedGroupIndex: Int,
      callback: (Result<List<FavoriteStop>>) -> Unit
  ) {
    // The callback runs back on viewModelScope's dispatcher after withContext returns; if the
    // repository throws, it is never called and the handler only logs.
    viewModelScope.launch(exceptionHandler) { callback(addStopToGroupResult(stop, selectedGroupIndex)) }
  }

  suspend fun addStopToGroupResult(
      stop: Stop,
      selectedGroupIndex: Int
  ): Result<List<FavoriteStop>> {
    return withContext(scope) { repository.addStopToGroup(stop, selectedGroupIndex) }
  }

  fun addStopToNewGroup(
      stop: Stop,
      groupName: String,
      callback: (Result<List<FavoriteStop>>) -> Unit
  ) {
    viewModelScope.launch(exceptionHandler) { callback(addStopToNewGroupResult(stop, groupName)) }
  }

  suspend fun addStopToNewGroupResult(
      stop: Stop,
      groupName: String
  ): Result<List<FavoriteStop>> {
    return withContext(scope) { repository.addStopToNewGroup(stop, groupName) }
  }

  fun selectGroup(index: Int) {
    // Indices chosen before the list is Loaded are dropped, not kept for later.
    if (groupItems.value?.status != PreferenceStatus.Loaded) return
    selectedIndex.value = index
  }

  fun getSelectedIndex(): Int? {
    return selectedIndex.value
  }

  fun reload() =
      viewModelScope.launch(exceptionHandler) {
        val result = withContext(scope) { repository.reloadGroups() }
        // The result's data is not used here; only errors are passed to errors.
        result.postErrorIfAny(errors)
      }

  class Factory : ViewModelProvider.Factory {
    /**
     * modelClass is ignored and the default repository is used, so the unchecked cast holds only
     * when AddStopViewModel is requested.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
      @Suppress("UNCHECKED_CAST")
      return AddStopViewModel() as T
    }
  }

  class LoggingExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
      // Logged at info level; the failed coroutine's work is not retried.
      Log.info(TAG, exception)
    }
  }

  sealed class AddStopListItem {
    abstract val selected: Boolean

    data class ExistedGroup(val groupName: String, override val selected: Boolean, val groupId: Int) :
        AddStopListItem()
    /**
     * index is always 0 as built in onGroupsChanged.
     */
    data class NewGroup(override val selected: Boolean, val index: Int) : AddStopListItem()
  }

  companion object {
    private val TAG = AddStopViewModel::class.java.canonicalName
  }
}
