package privacy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.quatador.mobile.privacy.PrivacyLinkActivity
import privacyres.R

/**
 * Entry point for setting up and customizing privacy settings view to start.
 */
class PrivacySettings {
    /**
     * Build arguments for the privacy settings fragment.
     */
    class SettingsBuilder {
        private var linkLoginHint: String? = null
        private var userIdentity: PrivacyAccount? = null
        private var brand: String? = null

        /**
         * @return the instance of `SettingsBuilder` allowing you to chain calls to setters.
         */
        fun setLoginHint(loginHint: String?): SettingsBuilder {
            this.linkLoginHint = loginHint
            return this
        }

        /**
         * @param userIdentity identity of the current account, supplying its GUID and authentication headers.
         * @return the instance of `SettingsBuilder` allowing you to chain calls to setters.
         */
        fun setUserIdentity(userIdentity: PrivacyAccount?) = apply {
            this.userIdentity = userIdentity
        }

        /**
         * @param brand brand as String.
         * @return the instance of `SettingsBuilder` allowing you to chain calls to setters.
         */
        fun setBrand(brand: String?): SettingsBuilder {
            this.brand = brand
            return this
        }

        /**
         * Create the arguments.
         * @return the fragment's arguments
         */
        private fun buildArguments() = Bundle().apply {
            // Entries are added only when set. A whitespace-only hint is still passed here,
            // because only null or empty is skipped.
            if (!linkLoginHint.isNullOrEmpty()) {
                putString("com.quatador.mobile.privacy.loginHint", linkLoginHint)
            }
            userIdentity?.let {
                if (!it.guid.isNullOrBlank()) {
                    putString("com.quatador.mobile.privacy.guid", it.guid)
                }
                // Authentication headers are copied into the bundle without their null keys and
                // values, and they are left out when the identity has none.
                putMapInBundle(
                    "com.quatador.mobile.privacy.authenticationHeader",
                    it.bearerHeaders
                )
            }
            if (!brand.isNullOrEmpty()) {
                putString("com.quatador.mobile.privacy.brand", brand)
            }
        }

        fun show(activity: FragmentActivity) {
            // VIEW_NAME is the fragment tag used with the activity's support fragment manager.
            PrivacySettingsFragment.newInstance(buildArguments())
                .show(activity.supportFragmentManager, VIEW_NAME)
        }
    }

    open class LinkBuilder {
        private var loginHint: String? = null
        private var linkType = 0
        private var userIdentity: PrivacyAccount? = null
        private var brand: String? = null

        /**
         * This is open so subclasses can change the intent. It uses the application context so the
         * intent holds no reference to the calling activity.
         */
        open fun createIntent(context: Context): Intent {
            val appContext = context.applicationContext
            val intent = Intent(appContext, PrivacyLinkActivity::class.java)
            // The link type is always sent, and it defaults to 0 when setLinkType was never
            // called.
            intent.putExtra("com.quatador.mobile.privacy.linkType", linkType)
            // Blank hints, GUIDs and brands are left out here, so the receiving activity sees them
            // as absent.
            if (!loginHint.isNullOrBlank()) {
                intent.putExtra("com.quatador.mobile.privacy.loginHint", loginHint)
            }
            userIdentity?.let {
                if (!it.guid.isNullOrBlank()) {
                    intent.putExtra("com.quatador.mobile.privacy.guid", it.guid)
                }
                intent.putMapExtra(
                    "com.quatador.mobile.privacy.authenticationHeader",
                    it.bearerHeaders
                )
            }

            if (!brand.isNullOrBlank()) {
                intent.putExtra("com.quatador.mobile.privacy.brand", brand)
            }
            return intent
        }

        /**
         * Set Brand.
         *
         * @param brand
         */
        fun setBrand(brand: String?) {
            this.brand = brand
        }

        /**
         * @param loginHint login hint passed on to the privacy link activity.
         */
        fun setLoginHint(loginHint: String?) {
            this.loginHint = loginHint
        }

        /**
         * @param userIdentity supplies the GUID and authentication headers passed on to the privacy link activity
         */
        fun setUserIdentity(userIdentity: PrivacyAccount?) {
            this.userIdentity = userIdentity
        }

        fun setLinkType(linkType: Int) {
            this.linkType = linkType
        }
    }

    class PrivacyRouteImpl(linkType: Int) : LinkBuilder() {
        /**
         * The link type is fixed at construction, and later calls to setLinkType can still change
         * it.
         */
        init {
            setLinkType(linkType)
        }
    }

    companion object {
        private const val VIEW_NAME = "PrivacySettingsView"
        fun getManagePrivacyLabel(context: Context): String {
            return context.getString(R.string.manage_privacy)
        }
    }
}
