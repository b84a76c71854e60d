/*
 * Shows an error dialog built from an ErrorCode. create stores the title and description resource
 * ids, an auth-failure flag and an optional numeric code in the fragment's arguments, and the
 * dialog callbacks read them back to build the title, message and positive button. Each store and
 * read method pairs one instance bundle delegate with the property reference at a fixed index of
 * delegatedProperties. For an authentication failure, the positive button reads as a login action
 * and confirming starts a login before the normal confirm handling.
 */
package app.dialog

import android.os.Bundle
import app.delegates.BooleanBundleDelegate
import app.delegates.IntBundleDelegate
import app.res.ResourceIds
import com.quatador.mobile.client.android.abu.bus.core.account.PhoenixAccountManager
import com.quatador.mobile.client.android.abu.bus.model.preference.ErrorCode
import kotlin.reflect.KProperty

internal class ErrorFragment : ChoiceDialogFragment() {

    companion object {
        // Property references handed to the bundle delegates
        private val titleKey : KProperty<*> = ErrorFragment::titleKey
        private val descriptionKey : KProperty<*> = ErrorFragment::descriptionKey
        private val errorCodeKey : KProperty<*> = ErrorFragment::errorCodeKey
        private val authFailKey : KProperty<*> = ErrorFragment::authFailKey
        /**
         * Indices 0 to 3 are title, description, error code and auth flag, and every store and
         * read method hard-codes one of them, so reordering this array would pair delegates with
         * the wrong property.
         */
        private val delegatedProperties: Array<KProperty<*>> = arrayOf(titleKey, descriptionKey, errorCodeKey, authFailKey)

        internal fun create(errorCode: ErrorCode) : ErrorFragment {
            val errorFragment = ErrorFragment()
            val arguments = Bundle().apply {
                errorFragment.storeTitle(this, errorCode.errorTitleRes)
                errorFragment.storeDescription(this, errorCode.errorDescriptionRes)
                errorFragment.storeAuthFail(this, errorCode.isAuthFail())
                // Codes not meant to be shown are stored as -1, the same value errorCodeKey uses
                // as its default, and getContent treats -1 as no code; for example,
                // shouldDisplayErrorCode false with code 42 yields a message holding only the
                // description.
                errorFragment.storeErrorCode(this, if (errorCode.shouldDisplayErrorCode) { errorCode.code } else { -1 })
            }
            errorFragment.arguments = arguments
            return errorFragment
        }
    }
    
    private val titleKey = IntBundleDelegate("bundle.key.title")
    private val descriptionKey = IntBundleDelegate("bundle.key.description")
    private val errorCodeKey = IntBundleDelegate("bundle.key.error.code", -1)
    private val authFailKey = BooleanBundleDelegate("bundle.key.is.auth.fail")

    private fun storeTitle(bundle: Bundle, value: Int) {
        titleKey.setValue(bundle, delegatedProperties[0], value)
    }

    private fun storeDescription(bundle: Bundle, value: Int) {
        descriptionKey.setValue(bundle, delegatedProperties[1], value)
    }

    private fun storeErrorCode(bundle: Bundle, value: Int) {
        errorCodeKey.setValue(bundle, delegatedProperties[2], value)
    }

    private fun storeAuthFail(bundle: Bundle, value: Boolean) {
        authFailKey.setValue(bundle, delegatedProperties[3], value)
    }

    private fun readDescription(bundle: Bundle): Int {
        return descriptionKey.getValue(bundle, delegatedProperties[1])
    }

    private fun readErrorCode(bundle: Bundle): Int {
        return errorCodeKey.getValue(bundle, delegatedProperties[2])
    }

    private fun readTitle(bundle: Bundle): Int {
        return titleKey.getValue(bundle, delegatedProperties[0])
    }

    private fun readAuthFail(bundle: Bundle): Boolean {
        return authFailKey.getValue(bundle, delegatedProperties[3])
    }

    override fun getPositiveText(): String? {
        val errorFragmentBundle = (arguments)
        // Without arguments the flag cannot be read, so the dialog falls back to the confirm text;
        // either branch yields null when the fragment has no context.
        if (errorFragmentBundle != null && readAuthFail(errorFragmentBundle)) {
            return context?.getString(ResourceIds.loginText)
        } else {
            return context?.getString(ResourceIds.confirmText)
        }
    }

    override fun getTitleText(): String {
        return this.arguments?.let {
            context?.getString(readTitle(it))
        } ?: ""
    }

    override fun getContent(): DialogContent {
        val description = arguments?.let {
            context?.getString(readDescription(it))
        }?.orEmpty() ?: ""

        val errorCode = arguments?.let {
            readErrorCode(it)
        }
        val errorCodeDesc = if (errorCode == null || errorCode == -1) {
            null
        } else {
            context?.getString(ResourceIds.errorCodeFormat, errorCode)
        }

        return DialogContent.MessageContent("$description\n${(errorCodeDesc ?: "")}")
    }

    override fun confirmSelection() {
        val args = arguments
        // Login runs only for auth failures and only while attached to an activity, while
        // super.confirmSelection runs in every case.
        if (args != null && readAuthFail(args)) {
            activity?.let {
                val activity = it
                PhoenixAccountManager.getInstance(activity).loginFrom(activity)
            }
        }

        super.confirmSelection()
    }
}
