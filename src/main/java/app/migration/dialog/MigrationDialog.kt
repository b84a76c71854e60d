/*
 * Shows a promotion or migration dialog built from values stored in its fragment arguments, and
 * turns an optional deep-link string into a parcelable action for whoever receives the result.
 * Builder collects texts, banner and deep link, and newInstance writes them into the arguments
 * bundle through the Bundle extension properties. getContent reads those same keys to fill the
 * inflated layout. getExtraBundle re-parses the deep link when the result is produced, and
 * getDeepLinkFromArguments, getPositiveText and getNegativeText read that extra bundle back.
 */
package app.migration.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import app.dialog.ChoiceDialogFragment
import app.delegates.BooleanBundleDelegate
import app.delegates.IntBundleDelegate
import app.delegates.StringBundleDelegate
import app.res.R
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import promotion.popup.PromotionPopUp

class MigrationDialog : ChoiceDialogFragment() {

    // internals
    private lateinit var bannerImageView: ImageView

    private lateinit var titleTextView: TextView

    private lateinit var descriptionTextView: TextView

    private lateinit var internalPositiveButton: Button

    private lateinit var internalNegativeButton: Button

    /**
     * Each extension property reads and writes one fixed key in the given Bundle, so newInstance,
     * getContent and getExtraBundle stay consistent only while they share these properties.
     */
    private var Bundle.dialogAction by StringBundleDelegate("bundle_key_action_id", "")

    private var Bundle.bannerRes by IntBundleDelegate("bundle_key_dialog_banner_res", -1)

    private var Bundle.positiveText by StringBundleDelegate("bundle_key_dialog_positive_text", "")

    private var Bundle.negativeText by StringBundleDelegate("bundle_key_dialog_negative_text", "")

    private var Bundle.titleText by StringBundleDelegate("bundle_key_dialog_title_text", "")

    private var Bundle.descriptionText by StringBundleDelegate("bundle_key_dialog_description_text", "")

    private var Bundle.cancelable by BooleanBundleDelegate("bundle_key_dialog_cancelable", false)

    private var Bundle.bannerBackgroundColor by IntBundleDelegate("bundle_key_dialog_banner_background_color")

    private var Bundle.actionDeepLink by StringBundleDelegate("bundle_key_dialog_action_deep_link")

    /**
     * With no arguments the dialog is cancelable; otherwise the stored flag, which Builder
     * defaults to true, decides.
     */
    override fun isCancelableByDefault(): Boolean = arguments?.cancelable ?: true

    /**
     * The action id given to Builder serves as the result key.
     */
    override fun getResultKey(): String? = arguments?.dialogAction

    /**
     * The action is parsed again here rather than stored, so an empty or unsupported link falls
     * back to the parent's extra bundle.
     */
    override fun getExtraBundle(): Bundle? {
        val deeplink = arguments?.actionDeepLink ?: ""
        if (deeplink.isEmpty()) {
            return super.getExtraBundle()
        }
        val action = parseDeepLink(deeplink, requireContext())

        return if (action !== null) {
            // These keys are the ones getDeepLinkFromArguments, getPositiveText and
            // getNegativeText read, so a receiver can learn both the action and the button labels.
            Bundle().apply {
                putParcelable("bundle_key_extra_deeplink", action)
                putString("bundle_key_dialog_positive_text", arguments?.positiveText)
                putString("bundle_key_dialog_negative_text", arguments?.negativeText)
            }
        } else super.getExtraBundle()
    }

    override fun getContent(): DialogContent {
        val dialogView: View = LayoutInflater.from(context).inflate(R.layout.dialog_migration, null)

        bannerImageView = dialogView.findViewById(R.id.banner_image)
        titleTextView = dialogView.findViewById(R.id.title_text)
        descriptionTextView = dialogView.findViewById(R.id.description_text)
        internalPositiveButton = dialogView.findViewById(R.id.positive_button)
        internalNegativeButton = dialogView.findViewById(R.id.negative_button)

        arguments?.let {
            bannerImageView.setImageResource(it.bannerRes)

            // -1 is Builder's default and selects the theme's default banner color; any other
            // value is used as the color itself.
            bannerImageView.setBackgroundColor(
                if (it.bannerBackgroundColor == -1) {
                    context?.let { ContextCompat.getColor(requireContext(), R.color.banner_default_background) } ?: -1
                } else it.bannerBackgroundColor
            )

            titleTextView.text = it.titleText
            descriptionTextView.text = it.descriptionText
            internalPositiveButton.text = it.positiveText
            internalNegativeButton.text = it.negativeText
            // An empty negative text hides that button, so a popup with no cancel text shows only
            // the positive button.
            internalNegativeButton.visibility =
                if (it.negativeText.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // Lets a long description scroll inside its TextView.
        descriptionTextView.movementMethod = ScrollingMovementMethod()
        internalPositiveButton.setOnClickListener { performPositiveClick() }
        // The negative button cancels instead of reporting a positive result.
        internalNegativeButton.setOnClickListener { dismissWithCancel() }

        return DialogContent.CustomView(dialogView)
    }

    override fun getSizeSpec(): SizeSpec? = null

    /**
     * Actions are Parcelable so getExtraBundle can put them into a Bundle.
     */
    sealed class Action : Parcelable {
        /**
         * Keeps the whole Uri, including path and query, and hands it to the splash screen as
         * intent data.
         */
        data class DeepLink(private val deepLink: Uri) : Action() {
            /**
             * Starts [SplashActivity] with the deep link as its data.
             */
            fun navigate(activity: Activity) {
                val intent = Intent(activity, SplashActivity::class.java)
                intent.data = deepLink
                activity.startActivity(intent)
            }

            /**
             * Writes only the Uri; createFromParcel must read it back in the same way, and the !!
             * throws if the nested Uri reads back as null.
             */
            override fun writeToParcel(out: Parcel, flags: Int) {
                out.writeParcelable(deepLink, flags)
            }

            override fun describeContents() = 0

            companion object CREATOR : Parcelable.Creator<DeepLink> {
                override fun createFromParcel(parcel: Parcel): DeepLink {
                    return DeepLink(parcel.readParcelable(DeepLink::class.java.classLoader)!!)
                }

                override fun newArray(size: Int): Array<DeepLink?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Writes one int that createFromParcel reads and discards, so reading consumes exactly
         * what writing produced; the singleton is always returned.
         */
        object RequestMigration : Action() {
            override fun writeToParcel(out: Parcel, flags: Int) {
                out.writeInt(1)
            }

            override fun describeContents() = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<RequestMigration> {
                override fun createFromParcel(parcel: Parcel): RequestMigration {
                    parcel.readInt()
                    return RequestMigration
                }

                override fun newArray(size: Int): Array<RequestMigration?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Follows the same one-int parcel pattern as RequestMigration.
         */
        object SmartRating : Action() {
            override fun writeToParcel(out: Parcel, flags: Int) {
                out.writeInt(1)
            }

            override fun describeContents() = 0

            @JvmField
            val CREATOR = object : Parcelable.Creator<SmartRating> {
                override fun createFromParcel(parcel: Parcel): SmartRating {
                    parcel.readInt()
                    return SmartRating
                }

                override fun newArray(size: Int): Array<SmartRating?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Defaults produce a cancelable dialog with the default banner, empty texts, a hidden negative
     * button and no deep link.
     */
    class Builder(private val dialogAction: String) {
        @DrawableRes
        private var bannerRes: Int = R.drawable.default_banner
        private var titleText: String = ""
        private var descriptionText: String = ""
        private var positiveText: String = ""
        private var negativeText: String = ""
        private var cancelable: Boolean = true
        @ColorInt
        private var bannerBackgroundColor: Int = -1
        /**
         * Empty means getExtraBundle attaches no action.
         */
        private var actionDeepLink: String = ""

        /**
         * @param deepLink String representation of the deeplink Uri.
         */
        fun setActionDeepLink(deepLink: String) = apply {
            actionDeepLink = deepLink
        }

        /**
         * @param bannerRes DrawableRes; null keeps the current banner.
         */
        fun setBannerRes(@DrawableRes bannerRes: Int?) = apply {
            bannerRes?.let {
                this.bannerRes = it
            }
        }

        /**
         * Passes every field to newInstance, which stores them in the fragment arguments so they
         * are read again whenever the fragment is recreated.
         */
        fun build() = newInstance(
            dialog_action = dialogAction,
            banner_res = bannerRes,
            positive_text = positiveText,
            negative_text = negativeText,
            title_text = titleText,
            description_text = descriptionText,
            cancelable = cancelable,
            banner_background_color = bannerBackgroundColor,
            action_deep_link = actionDeepLink,
        )

        fun setCancelable(cancelable: Boolean) = apply {
            this.cancelable = cancelable
        }

        fun setDescriptionText(text: String) = apply {
            descriptionText = text
        }

        fun setNegativeText(text: String) = apply {
            negativeText = text
        }

        /**
         * Copies the popup's texts, action and banner, but leaves cancelable and the banner
         * background color at their current values.
         */
        fun setPopup(popUp: PromotionPopUp) =
            setTitleText(popUp.title)
                .setDescriptionText(popUp.description)
                .setPositiveText(popUp.actionText)
                .setNegativeText(popUp.cancelText)
                .setActionDeepLink(popUp.action)
                .setBannerRes(popUp.bannerRes)

        fun setPositiveText(text: String) = apply {
            positiveText = text
        }

        fun setTitleText(text: String) = apply {
            titleText = text
        }
    }

    companion object {
        /**
         * Scheme comparison is exact and case-sensitive against the two string resources, unlike
         * the host check in parseDeepLink.
         */
        private fun isSupportedScheme(scheme: String?, context: Context): Boolean {
            return scheme != null && (scheme == context.getString(R.string.deep_link_scheme) || scheme == context.getString(R.string.deep_link_scheme_alt))
        }

        /**
         * The result has the primary scheme and host requestMigration, so parseDeepLink maps it to
         * Action.RequestMigration.
         */
        fun getMigrationDeepLink(context: Context): String {
            return context.getString(R.string.deep_link_scheme) + "://requestMigration"
        }

        /**
         * Reads the action that getExtraBundle stored under the same key; null when no action was
         * attached.
         */
        fun getDeepLinkFromArguments(bundle: Bundle?): Action? {
            return bundle?.getParcelable("bundle_key_extra_deeplink")
        }

        /**
         * Returns null for a null or unsupported scheme; for example, an empty string has no
         * scheme. For supported schemes, hosts are matched ignoring case: "requestMigration" and
         * "smartRating" map to their objects, and any other host becomes DeepLink with the whole
         * Uri.
         */
        fun parseDeepLink(deeplink: String, context: Context): Action? {
            var uri: Uri? = null
            try {
                uri = Uri.parse(deeplink)
            } catch (e: Exception) {
                // an unparsable string yields no action
            }
            val scheme = uri?.scheme
            return when {
                // Only the host is compared, so "<scheme>://SmartRating/anything?x=1" still gives
                // SmartRating and drops its path and query.
                uri !== null && isSupportedScheme(scheme, context) -> when {
                    uri.host?.equals("requestMigration", ignoreCase = true) == true ->
                        Action.RequestMigration
                    uri.host?.equals("smartRating", ignoreCase = true) == true ->
                        Action.SmartRating
                    else -> Action.DeepLink(uri)
                }
                else -> null
            }
        }

        /**
         * Returns null when the bundle is null, the key is missing or the value isn't a String.
         */
        fun getPositiveText(bundle: Bundle?) = bundle?.get("bundle_key_dialog_positive_text") as? String

        fun getNegativeText(bundle: Bundle?) = bundle?.get("bundle_key_dialog_negative_text") as? String

        /**
         * Writes each value under the key that getContent, getExtraBundle and
         * isCancelableByDefault read back.
         */
        private fun newInstance(
            dialog_action: String?,
            @DrawableRes banner_res: Int,
            positive_text: String?,
            negative_text: String?,
            title_text: String?,
            description_text: String?,
            cancelable: Boolean,
            banner_background_color: Int,
            action_deep_link: String?
        ) = MigrationDialog().apply {
            arguments = Bundle().also {
                it.dialogAction = dialog_action
                it.bannerRes = banner_res
                it.positiveText = positive_text
                it.negativeText = negative_text
                it.titleText = title_text
                it.descriptionText = description_text
                it.cancelable = cancelable
                it.bannerBackgroundColor = banner_background_color
                it.actionDeepLink = action_deep_link
            }
        }
    }
}
