/*
 * Backs the loyalty tree-planting screen: it resolves the signed-in account's agreement state,
 * loads the user's trees, picks one tree to show and waters it. Each public call launches a
 * coroutine in viewModelScope, runs repository calls on the IO dispatcher and publishes results
 * through LiveData. The cached `_trees` list and `repository.treeId` are shared by `fetchTrees`,
 * `repickATree` and `watering`, so `fetchTrees` has to fill the cache before the other two can
 * find any tree. Failures go to per-call exception handlers, which set `error`, `accountState` or
 * `treeAmount` instead of crashing.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.program

import account.AccountHandler
import account.relogin.DashboardRepository
import account.DefaultAccountHandler
import account.relogin.ReLoginFlow
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.context.ContextHolder
import app.theme.ThemeAccessor
import com.quatador.mobile.client.android.abu.bus.model.atos.agreed
import com.quatador.mobile.client.android.abu.bus.model.atos.isEmpty
import com.quatador.mobile.client.android.abu.bus.model.loyalty.DoActionPayload
import com.quatador.mobile.client.android.abu.bus.model.loyalty.LoyaltyException
import com.quatador.mobile.client.android.abu.bus.model.loyalty.isWaterSuccess
import com.quatador.mobile.platform.phoenix.core.PhoenixAccount
import com.yahoo.mobile.client.share.logging.Log
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import loyalty.plant.LoyaltyPlantProgramRepository
import loyalty.reminder.ReminderScheduler
import plant.PlantTree

/**
 * The members of `DashboardRepository` and `AccountHandler` are forwarded to the injected
 * `validateAccountUseCase` and `accountHandler`, so the screen can use them directly on this
 * ViewModel.
 */
class LoyaltyPlantProgramViewModel(private val repository: LoyaltyPlantProgramRepository = LoyaltyPlantProgramRepository(),
                                   private val validateAccountUseCase: ReLoginFlow = ReLoginFlow(),
                                   private val accountHandler: AccountHandler = DefaultAccountHandler()
)
    : ViewModel(),
    DashboardRepository by validateAccountUseCase,
    AccountHandler by accountHandler {

    private val dispatcher = ThemeAccessor.getIoDispatcher()

    /**
     * Tells observers which of the two tree operations failed; account failures go to
     * `accountState` instead.
     */
    enum class ErrorKind {
        WATER_ERROR,
        FETCH_TREE_ERROR
    }

    private val mutableAccountState = MutableLiveData<AccountState>()
    val accountState: LiveData<AccountState> = mutableAccountState

    private val mutableTreeInfo = MutableLiveData<TreeInfo>()
    val treeInfo: LiveData<TreeInfo> = mutableTreeInfo

    private val mutableError = MutableLiveData<ErrorKind>()
    val error: LiveData<ErrorKind> = mutableError

    private fun setError(kind: ErrorKind) {
        mutableError.value = kind
    }

    private fun setWaterError() {
        setError(kind = ErrorKind.WATER_ERROR)
    }

    /**
     * Holds null when the fetch failed or the server sent no `systemTotal`.
     */
    private val mutableTreeAmount = MutableLiveData<Int?>()
    val treeAmount: LiveData<Int?> = mutableTreeAmount

    /**
     * `previousTree` carries the tree that was shown before a repick or watering, so the UI can
     * compare old and new.
     */
    data class TreeInfo(val currentTree: PlantTree?, val previousTree: PlantTree?,
                        val userEngageDayAmount: Int, val userPlantedTreeAmount: Int)

    /**
     * `currentAccount` is null for `AccountMissing`, and for `AccountForbidden`, `AccountLoading`
     * and `AccountError` when no account was signed in.
     */
    sealed class AccountState(open val currentAccount: PhoenixAccount?) {
        data class ATOSAgreed(override val currentAccount: PhoenixAccount): AccountState(currentAccount)
        data class ATOSNeedUserAgree(override val currentAccount: PhoenixAccount, val url: String): AccountState(currentAccount)
        data class ATOSOther(val title: String, val text: String,
                             val btnMoreText: String, val btnMoreUrl: String, val btnCloseText: String,
                             override val currentAccount: PhoenixAccount): AccountState(currentAccount)
        class AccountForbidden(currentAccount: PhoenixAccount?): AccountState(currentAccount)
        class AccountLoading(currentAccount: PhoenixAccount?): AccountState(currentAccount)
        object AccountMissing: AccountState(null)
        class AccountError(currentAccount: PhoenixAccount?): AccountState(currentAccount)
    }

    companion object

    val validationState: LiveData<ReLoginFlow.ReLoginStep?> get() = validateAccountUseCase.accountStatus

    /**
     * The whole list is replaced on every change rather than edited in place, so a list that was
     * handed out earlier through `trees` never changes under its reader.
     */
    private var _trees: List<PlantTree> = emptyList()
    val trees: List<PlantTree> get() = _trees

    /**
     * Only logs the exception; `repickATree` uses it, and the other actions install their own
     * handlers.
     */
    private val exceptionHandler = object: CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.info("LoyaltyPlantProgramViewModel", exception)
        }
    }

    /**
     * Picks the first growing tree that has some progress, else a random growing tree; a matching
     * `currentId` wins even when that tree is fully grown. For example, with A 0/5, B 2/5, C 5/5
     * and an empty id, the growing trees are A and B, so B is picked; with id "C", C is picked.
     * Because of `randomOrNull`, trees that were never watered can come out differently on each
     * call.
     */
    private suspend fun findCurrentTree(trees: List<PlantTree>, currentId: String?): TreeInfo {
        var userEngageDayAmount = 0
        for (item in trees) userEngageDayAmount += item.currentExecution
        var userPlantedTreeAmount = 0
        // A tree counts as planted once currentExecution reaches maxExecution. For example, trees at
        // 3/5 and 5/5 days give 8 engaged days and 1 planted tree.
        for (item in trees) userPlantedTreeAmount += if (item.currentExecution >= item.maxExecution) 1 else 0

        val growingList = trees.filter { it.currentExecution < it.maxExecution }
        val selectedTree1 = growingList.firstOrNull { it.currentExecution != 0 } ?: growingList.randomOrNull()

        // prefer the tree matching the given id
        val selectedTree =
            if (!currentId.isNullOrEmpty()) trees.firstOrNull { it.id == currentId } ?: selectedTree1 else selectedTree1
        // nothing to select
        selectedTree ?: return TreeInfo(null, null, userEngageDayAmount, userPlantedTreeAmount)

        // A dry-run check-in on the chosen tree; a non-zero `completedChallengeCount` marks it
        // completed, and a null count counts as not completed.
        val completedData = repository.dryRunCheckIn(DoActionPayload(selectedTree.id))
        val completed = completedData.completedChallengeCount?.let { it != 0 } ?: false
        return TreeInfo(selectedTree.copy(completed = completed), null, userEngageDayAmount, userPlantedTreeAmount)
    }

    /**
     * Passing "" after clearing `treeId` makes `findCurrentTree` ignore any stored selection and
     * fall back to the default choice over the cached trees.
     */
    fun repickATree() {
        // reset to empty so next time it will use the default logic to select a tree
        repository.treeId = ""
        viewModelScope.launch(exceptionHandler) {
            val tmpTreeInfo = withContext(dispatcher) {
                val treeInfo = findCurrentTree(_trees, "")
                treeInfo.copy(previousTree = mutableTreeInfo.value?.currentTree)
            }
            mutableTreeInfo.value = tmpTreeInfo
        }
    }

    /**
     * The local handler turns a `LoyaltyException` with code 403 into `AccountForbidden` and any
     * other failure into `AccountError`, keeping whatever account `getAccount()` returns at that
     * moment.
     */
    fun updateState() {
        val exceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                val currentAccount = getAccount()
                mutableAccountState.value = if ((exception as? LoyaltyException)?.errorCode == 403) {
                    AccountState.AccountForbidden(currentAccount)
                }
                else {
                    AccountState.AccountError(currentAccount)
                }
            }
        }
        viewModelScope.launch(exceptionHandler) {
            val currentAccount = getAccount()
            // `AccountLoading` is posted before any network work, so observers see a loading state
            // until the result below replaces it.
            mutableAccountState.value = AccountState.AccountLoading(currentAccount)
            val tmpAccountState = withContext(dispatcher) {
                // With no account the agreement check is skipped and `AccountMissing` is returned.
                currentAccount ?: return@withContext AccountState.AccountMissing
                val atos = repository.checkATOS()
                // Order matters: an agreed result wins first, an empty one asks the user to agree
                // at its url, and anything else becomes `ATOSOther`, with each missing field set
                // to "".
                if (atos.agreed()) {
                    AccountState.ATOSAgreed(currentAccount)
                }
                else if (atos.isEmpty()) {
                    AccountState.ATOSNeedUserAgree(currentAccount, atos.url ?: "")
                }
                else {
                    AccountState.ATOSOther(atos.title ?: "", atos.text ?: "",
                        atos.btnMoreText ?: "", atos.url ?: "",
                        atos.btnCloseText ?: "", currentAccount)
                }
            }
            mutableAccountState.value = tmpAccountState
        }
    }

    /**
     * Fetches a crumb and sends the real check-in for the given tree. A rejected response only
     * reloads the trees and posts no error, while a thrown exception posts `WATER_ERROR`.
     */
    fun watering(wateringTargetTree: PlantTree) {
        val exceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                setWaterError()
            }
        }
        viewModelScope.launch(exceptionHandler) {
            val response = withContext(dispatcher) {
                val crumb = repository.getCrumb().crumb ?: ""
                repository.doActionCheckIn(DoActionPayload(wateringTargetTree.id, crumb))
            }
            // if watering failed, fetch the trees again
            if (!response.isWaterSuccess()) {
                fetchTrees()
                return@launch
            }
            // reset the user selected tree, if needed
            repository.treeId = ""
            // the user has checked in: the join reminder gives way to the check-in reminder
            ReminderScheduler.scheduler.enableReminders(ContextHolder.context)
            // The target is looked up by id in the current cache, which `fetchTrees` may have
            // replaced since the tree was passed in.
            val targetIndex = trees.indexOfFirst { it.id == wateringTargetTree.id }
            if (targetIndex != -1) {
                // update the target tree with the watered state
                val newState = trees[targetIndex].watered()
                // Copies into a new list to replace one element, keeping the cache unchanged for
                // earlier readers.
                _trees = trees.toMutableList().apply { this[targetIndex] = newState }.toList()
                // update userSelectTree
                if (newState.isCollected) {
                    repository.treeId = newState.id
                }
            }
            else {
                // The check-in succeeded but the tree is no longer cached; the error is posted and
                // the tree info is still recomputed below.
                setWaterError()
            }
            // sync up with the server after watering
            mutableTreeInfo.value = run {
                // Passing the watered tree's id keeps it selected while it is still in the list,
                // even once it is fully grown.
                val treeInfo = findCurrentTree(trees, wateringTargetTree.id)
                treeInfo.copy(previousTree = mutableTreeInfo.value?.currentTree)
            }
        }
    }

    /**
     * On failure the amount is set to null rather than left at its old value, so observers can
     * tell a failed load from a stale one.
     */
    fun fetchTreeAmount() {
        val exceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                mutableTreeAmount.value = null
            }
        }
        viewModelScope.launch(exceptionHandler) {
            mutableTreeAmount.value = repository.fetchTreeAmount().systemTotal
        }
    }

    /**
     * `_trees` is assigned before selection so `findCurrentTree` reads the new list. The stored
     * `treeId` keeps the user's choice across reloads. If the fetch throws, the cache is left
     * unchanged and `FETCH_TREE_ERROR` is posted.
     */
    fun fetchTrees() {
        val exceptionHandler = object : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                setError(ErrorKind.FETCH_TREE_ERROR)
            }
        }
        viewModelScope.launch(exceptionHandler) {
            _trees = withContext(dispatcher) { repository.fetchTrees() }
            mutableTreeInfo.value = withContext(dispatcher) {
                findCurrentTree(trees, repository.treeId)
            }
        }
    }
}
