package account.relogin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import app.context.ContextHolder
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager

/**
 * Told by [startReLoginFlow] when the re-login dialog is shown and when the flow has completed.
 */
interface ReLoginResponder {
    fun onReLoginRequested()
    fun onCompleted()
}

/**
 * The re-login flow of a view model: [accountStatus] carries the steps for its screen.
 */
interface DashboardRepository : ReLoginResponder {
    val accountStatus: LiveData<ReLoginFlow.ReLoginStep?>
    fun getReLoginFlow(): ReLoginFlow
}

/**
 * Asks for the re-login dialog and reports [ReLoginStep.Completed] on the next account event after
 * the dialog was shown, whether the user logged in again or signed out.
 */
class ReLoginFlow : DashboardRepository {
    enum class ReLoginStep {
        ShowReLoginDialog,
        Completed,
    }

    private val mutableStep = MutableLiveData<ReLoginStep?>()
    override val accountStatus: LiveData<ReLoginStep?> get() = mutableStep

    private var accountObserver: Observer<PhoenixAccountManager.AccountEvent>? = null

    override fun getReLoginFlow(): ReLoginFlow = this

    fun validate() {
        mutableStep.value = ReLoginStep.ShowReLoginDialog
    }

    override fun onReLoginRequested() {
        val accountEvents = accountEvents()
        // The event current at the request is delivered at once on observing and is not the outcome.
        val lastEvent = accountEvents.value
        mutableStep.value = null
        removeAccountObserver()
        val observer = Observer<PhoenixAccountManager.AccountEvent> { event ->
            if (event !== lastEvent) mutableStep.value = ReLoginStep.Completed
        }
        accountObserver = observer
        accountEvents.observeForever(observer)
    }

    override fun onCompleted() {
        removeAccountObserver()
        mutableStep.value = null
    }

    private fun removeAccountObserver() {
        accountObserver?.let { accountEvents().removeObserver(it) }
        accountObserver = null
    }

    private fun accountEvents(): LiveData<PhoenixAccountManager.AccountEvent> =
        PhoenixAccountManager.getInstance(ContextHolder.context).accountStateLiveData
}

fun DashboardRepository.requestReLogin() {
    getReLoginFlow().validate()
}
