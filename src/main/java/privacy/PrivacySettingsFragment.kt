/*
 * Shows a dialog that lists privacy links for one account and starts the intent built for a tapped
 * link. On each onResume it reads the account, login hint and brand from the arguments, builds the
 * list with buildLinks from ConsentManager state, and installs the adapter and click listener.
 * Tapping certain link types sets shouldDismiss, and the next onResume clears that account's
 * consent before rebuilding the list. The flag is saved in the instance state so it survives
 * recreation, and the view binding exists only between onCreateView and onDestroyView.
 */
package privacy

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.annotation.MainThread
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.resources2.ColorIds
import theme.PrivacyDialogTheme
import databinding.PrivacySettingsBinding

class PrivacySettingsFragment : DialogFragment() {

    /**
     * Written by the click listener and read on resume. True means consent must be cleared before
     * the next rebuild.
     */
    @Volatile
    private var shouldDismiss: Boolean = false

    private var binding: PrivacySettingsBinding? = null
    private val dismissLinkKey: String = "invokeOnDismissLink"
    /**
     * Throws if read outside the onCreateView to onDestroyView window, when binding is null.
     */
    private val requireBinding: PrivacySettingsBinding
        get() = binding!!

    /**
     * Link type 1 always comes first. Then 8 is added if consent is pending, 9 if consent is held,
     * 12 if CCPA applies and 13 if GDPR consent is needed, with 10 and 11 appended last when
     * isATTEnabled. That flag also picks each label. Example: with the flag off, pending true and
     * the other checks false, the result is [1 with cookieSettingsText, 8 with
     * yourPrivacyChoicesText and the choices icon].
     */
    private fun buildLinks(
        context: Context,
        privacyAccount: PrivacyAccount?,
        brand: String?
    ): List<PrivacySettingsLink> {
        val consentManager = ConsentManager.getInstance(context)
        val links = mutableListOf<PrivacySettingsLink>()
        // Decides both the label source for every link and whether the extra 10 and 11 links are
        // added.
        val isATTEnabled = consentManager.hasConsentFor(privacyAccount, brand)

        val linkLabel  = if(isATTEnabled) {
            context.getString(PrivacyStrings.attLinksLabel)
        } else {
            PrivacyManager.cookieSettingsText(context, privacyAccount)
        }

        links.add(PrivacySettingsLink(1, linkLabel))

        if (consentManager.isConsentPending(privacyAccount)) {

            val cnLinkLabel = if(isATTEnabled) {
                context.getString(PrivacyStrings.caNoticeLabel)
            } else {
                PrivacyManager.yourPrivacyChoicesText(context)
            }

            val caNotice =
                PrivacySettingsLink(
                    8,
                    cnLinkLabel,
                    PrivacyIcons.choicesIcon
                )
            links.add(caNotice)
        }
        if (consentManager.hasConsent(privacyAccount)) {
            val privacyLinkLabel = if(isATTEnabled){
                context.getString(PrivacyStrings.privacyChoicesLabel)
            } else {
                PrivacyManager.caPrivacyNoticeText(context)
            }
            links.add(
                PrivacySettingsLink(
                    9,
                    privacyLinkLabel
                )
            )
        }
        if (consentManager.isCcpaApplicable(privacyAccount)) {
            val optOutLabel = if(isATTEnabled){
                context.getString(PrivacyStrings.attOptOutLabel)
            } else {
                context.getString(PrivacyStrings.optOutLabel)
            }
            val optOut = PrivacySettingsLink(12, optOutLabel)
            links.add(optOut)
        }
        if (consentManager.isGdprConsentNeeded(privacyAccount)) {
            val policyLabel = if(isATTEnabled){
                context.getString(PrivacyStrings.attPolicyLabel)
            }  else {
                context.getString(PrivacyStrings.policyLabel)
            }
            val privacyPolicy = PrivacySettingsLink(13, policyLabel)
            links.add(privacyPolicy)
        }
        if(isATTEnabled) {
            val attChoicesLink =
                PrivacySettingsLink(
                    10,
                    context.getString(PrivacyStrings.attChoicesLabel),
                    PrivacyIcons.choicesIcon
                )
            links.add(attChoicesLink)
            val attCaLink =
                PrivacySettingsLink(
                    11,
                    context.getString(PrivacyStrings.attCaNoticeLabel)
                )
            links.add(attCaLink)
        }
        return links
    }

    @MainThread
    private fun populateLinks() {
        var brand: String? = null
        var loginHint: String? = null
        var privacyAccount: PrivacyAccount? = null
        var guid: String? = null
        var authenticationHeaders: Map<String, String>? = null
        // Without arguments, every value, including privacyAccount, stays null.
        arguments?.let {
            loginHint = it.getString("com.quatador.mobile.privacy.loginHint")
            guid = it.getString("com.quatador.mobile.privacy.guid")
            brand = it.getString("com.quatador.mobile.privacy.brand")
            authenticationHeaders = it.getMapFromBundle(
                "com.quatador.mobile.privacy.authenticationHeader"
            )
            privacyAccount = PrivacyAccountHolder(guid, authenticationHeaders)
        }

        // Runs before buildLinks so the rebuilt list already reflects the cleared consent. The
        // flag is reset first so the clear happens once per qualifying click.
        if (shouldDismiss) {
            shouldDismiss = false
            val context = requireContext().applicationContext
            ConsentManager.getInstance(context).clearConsent(privacyAccount);
        }

        val privacyContext = requireContext()

        val links = buildLinks(privacyContext, privacyAccount, brand);

        val linkList = requireBinding.linkList
        // A new adapter is installed on each resume, so the list tracks consent changes made since
        // the last resume.
        linkList.adapter = LinkListAdapter(links)
        linkList.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, _, id ->

                val privacyLink = id.toInt()
                val privacyRouteBuilder = PrivacySettings.PrivacyRouteImpl(privacyLink)
                privacyRouteBuilder.setUserIdentity(privacyAccount)
                privacyRouteBuilder.setLoginHint(loginHint)
                privacyRouteBuilder.setBrand(brand)
                val intent = privacyRouteBuilder.createIntent(requireContext().applicationContext)

                // If the fragment is detached, activity is null and nothing starts, but the flag
                // is still assigned below. Any other type, such as 10 or 11, sets it to false.
                activity?.startActivity(intent)
                // these link types make the next resume reset the account's consent state
                shouldDismiss = privacyLink == 1 ||
                    privacyLink == 2 ||
                    privacyLink == 8 ||
                    privacyLink == 9 ||
                    privacyLink == 12 ||
                    privacyLink == 13
            }
    }

    @MainThread
    private fun setupToolbar() {
        val toolbar = requireBinding.toolbar
        toolbar.title = PrivacySettings.getManagePrivacyLabel(toolbar.context)
        toolbar.setNavigationOnClickListener { dismiss() }

        // The status bar colour is applied only when isEnabled(). An Error from the
        // lookup is ignored so toolbar setup still completes.
        if (isEnabled()) {
            try {
                dialog?.window?.statusBarColor =
                    ContextCompat.getColor(requireContext(), ColorIds.statusBarColor)
            } catch (ignored: Error) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which onCreate guarantees.
        setStyle(STYLE_NORMAL, PrivacyDialogTheme.theme)
        // Restores a pending consent clear saved by onSaveInstanceState; a fresh start has none.
        shouldDismiss = savedInstanceState?.getBoolean(dismissLinkKey, false) ?: false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = PrivacySettingsBinding.inflate(inflater, container, false)
        return requireBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not retained while the fragment
        // lives on.
        binding = null
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume rather than in onViewCreated, so consent changes and
        // a pending clear are picked up.
        populateLinks()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(dismissLinkKey, shouldDismiss)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupToolbar()
    }

    /**
     * PrivacyAccount built from the guid and auth headers passed in the fragment arguments.
     */
    class PrivacyAccountHolder(
        private val guid: String?,
        private val authHeaders: Map<String, String>?

    ) :
        PrivacyAccount {
        override fun getGuid(): String? {
            // An empty guid is also reported as null, so callers see a single absent form.
            if (TextUtils.isEmpty(guid)) {
                return null;
            }
            return guid;
        }

        override fun getBearerHeaders(): Map<String, String>? {
            return authHeaders;
        }

    }

    companion object {

        /**
         * The bundle is expected to carry the com.quatador.mobile.privacy keys read in
         * populateLinks; any that are missing become null.
         */
        fun newInstance(data: Bundle): PrivacySettingsFragment {
            val fragment = PrivacySettingsFragment()
            fragment.arguments = data
            return fragment
        }
    }
}
