/*
 * Checks at setup time that the host app's resources, manifest and optional modules fit Phoenix,
 * and throws PhoenixConfigException on the first problem found. validate runs the checks in a
 * fixed order: account type and label, then client config, then the inter-app permission, then the
 * initialized flag, then the account key module and its notification icon. Optional modules are
 * detected by loading a class by name through requireClass. setPhoenixInitialized(true) must be
 * called before validate, or validate throws PHOENIX_INIT_SHOULD_BE_CALLED_FIRST.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils

import androidx.annotation.VisibleForTesting

import com.quatador.mobile.platform.phoenix.core.PhoenixConfigException.ConfigErrorType
import com.quatador.mobile.platform.phoenix.core.PhoenixConfigException.ReadMeSection

import java.util.regex.Pattern

internal object PhoenixPreconditions {
    /**
     * Allowed account-type prefixes, which buildPrefixRegex joins into one alternation.
     */
    val packagePrefixes: Iterable<String> =
            listOf("com.quatador.mobile.", "com.yahoo.mobile.")

    val cachedPackagePrefixes = packagePrefixes
    var isYakInitialized = false
        private set
    var isPhoenixInitialized = false
        private set

    /**
     * Validate app setup.
     * @param appContext the context to be validated.
     */
    fun validate(appContext: Context) {
        var context = appContext
        // Every check below uses the application context, except checkYakSetup, which receives the
        // context as it was passed in.
        context = context.applicationContext
        checkAccountType(context)
        checkClientConfig(context)
        // The permission check is skipped only for the one account type compared here.
        if (context.getString(R.string.phnx_account_type) != "com.yahoo.mobile.client.share.account") {
            checkManifestPermissions(context)
        }
        checkPhoenixInitialized()
        checkYakSetup(appContext)
    }

    private fun checkAccountType(context: Context) {
        // Ensure that the account type and the authenticator label are set
        if (TextUtils.isEmpty(context.getString(R.string.phnx_account_type))) {
            throw PhoenixConfigException(ConfigErrorType.ACCOUNT_TYPE_SHOULD_NOT_BE_EMPTY,
                    ReadMeSection.ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION)
        }
        if (TextUtils.isEmpty(context.getString(R.string.phnx_product_name))) {
            throw PhoenixConfigException(ConfigErrorType.ACCOUNT_AUTHENTICATOR_LABEL_SHOULD_NOT_BE_EMPTY,
                    ReadMeSection.ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION)
        }
        // This is a full match against the prefix regex, so the account type must begin with a
        // listed prefix. For example, com.quatador.mobile.app passes and org.app throws
        // ACCOUNT_TYPE_MISMATCH.
        val matcher = Pattern.compile(buildPrefixRegex()).matcher(context.getString(R.string.phnx_account_type))
        if (!matcher.matches()) {
            throw PhoenixConfigException(ConfigErrorType.ACCOUNT_TYPE_MISMATCH,
                    ReadMeSection.ACCOUNT_TYPE_FOR_YOUR_NAMESPACE_SECTION)
        }
    }

    private fun checkClientConfig(context: Context) {
        // Ensure client configurations are in place
        val manifestConfig = PhoenixUtils.ManifestMetadata.getAppMetaData(context)
        // Resource strings are required only when the meta-data bundle is absent or lacks both
        // client id and domain. A missing bundle key reads as null, which isEmpty treats as empty,
        // and having either value in the manifest selects the else branch.
        if (null == manifestConfig
                || (TextUtils.isEmpty(manifestConfig.getString("phoenix_client_id"))
                        && TextUtils.isEmpty(manifestConfig.getString("phoenix_oath_idp_top_level_domain")))) {
            if (TextUtils.isEmpty(context.getString(R.string.phnx_oauth_client_id))) {
                throw PhoenixConfigException(ConfigErrorType.CLIENT_ID_SHOULD_NOT_BE_EMPTY,
                        ReadMeSection.AUTH_CONFIG_XML_SECTION)
            }
            if (TextUtils.isEmpty(context.getString(R.string.phnx_top_level_domain))) {
                throw PhoenixConfigException(ConfigErrorType.OATH_IDP_TOP_LEVEL_DOMAIN_SHOULD_NOT_BE_EMPTY,
                        ReadMeSection.AUTH_CONFIG_XML_SECTION)
            }
            if (TextUtils.isEmpty(context.getString(R.string.phnx_oauth_client_redirect_uri))) {
                throw PhoenixConfigException(ConfigErrorType.REDIRECT_URI_SHOULD_NOT_BE_EMPTY,
                        ReadMeSection.AUTH_CONFIG_XML_SECTION)
            }
        } else {
            // the manifest meta-data holds the client config, so resource values are redundant
            if (!TextUtils.isEmpty(context.getString(R.string.phnx_oauth_client_id))
                    || !TextUtils.isEmpty(context.getString(R.string.phnx_top_level_domain))
                    || !TextUtils.isEmpty(context.getString(R.string.phnx_oauth_client_redirect_uri))) {
                PhoenixUtils.Logger.logVerbose("PhoenixPreconditions", "Please remove client_id, oath_idp_top_level_domain, redirect_uri from resource file, more details here")
            }
            // Clients configured through the manifest also need the redirect receiver class to be
            // present.
            checkAppLinksModule()
        }
    }

    private fun checkAppLinksModule() {
        try {
            requireClass("com.quatador.mobile.platform.phoenix.core.PhoenixRedirectUriReceiverActivity")
        } catch (e: ClassNotFoundException) {
            throw PhoenixConfigException(ConfigErrorType.APP_LINKS_MODULE_MISSING,
                    ReadMeSection.APP_LINKS_MODULE_SECTION)
        }

    }

    private fun checkManifestPermissions(context: Context) {
        // Ensure manifest permissions are in place (non-Yahoo)
        try {
            // Only the permissions the app itself declares are scanned. A NameNotFoundException is
            // printed and otherwise ignored, so validation goes on.
            val permissions = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).permissions
            if (permissions != null && permissions.isNotEmpty()) {
                for (singleInfo in permissions) {
                    if (singleInfo.name == "com.yahoo.mobile.client.android.permissions.YAHOO_INTER_APP") {
                        throw PhoenixConfigException(ConfigErrorType.NON_YAHOO_APP_SHOULD_REMOVE_YAHOO_INTER_APP_PERMISSION,
                                ReadMeSection.ANDROID_MANIFEST_SECTION)
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    private fun checkPhoenixInitialized() {
        if (!isPhoenixInitialized) {
            throw PhoenixConfigException(ConfigErrorType.PHOENIX_INIT_SHOULD_BE_CALLED_FIRST,
                    ReadMeSection.PHOENIX_INIT_SECTION)
        }
    }

    private fun checkYakNotificationIcon(context: Context) {
        val hasCustomer_channelName_id = context.resources.getBoolean(R.bool.phnx_has_custom_notification_channel)

        val drawableResId =
                context.resources.getIdentifier("app_push_notification_icon", "drawable", context.packageName)
        // Throws only when there is no icon drawable (getIdentifier returns 0) and the
        // custom-channel flag is also unset.
        if (drawableResId == 0 && !hasCustomer_channelName_id) {
            PhoenixUtils.Logger.logDebug("Yak", "Yak Notification icon is not defined correctly, "
                    + "please make sure R.drawable.app_push_notification_icon is available")
            throw PhoenixConfigException(PhoenixConfigException.ConfigErrorType.ACCOUNT_KEY_NOTIFICATION_ICON_MISSING,
                    PhoenixConfigException.ReadMeSection.ACCOUNT_KEY_NOTIFICATION_ICON_SECTION)
        }

    }

    private fun checkYakSetup(context: Context) {
        // Ensure YAK setup is correct
        if (!isYakInitialized && !AccountKeyConfig.Flags.isDisabled(context)) {
            if (PhoenixUtils.isDefaultTopLevelDomain(context)) {
                // check if YAK module is missing
                checkAccountKeyModule()

                // check if apps using YAK have defined the notification icon correctly
                checkYakNotificationIcon(context)
            }
        }
    }

    private fun checkAccountKeyModule() {
        try {
            requireClass("com.quatador.mobile.platform.phoenix.core.AccountKeyActivity")
        } catch (e: ClassNotFoundException) {
            throw PhoenixConfigException(
                    ConfigErrorType.YAK_MODULE_MISSING,
                    ReadMeSection.YAK_MODULE_SECTION)
        }

    }
    /**
     * Builds a regex matching account types that start with one of the allowed prefixes.
     */
    fun buildPrefixRegex(): String {
        // With the two prefixes this gives ^(com.quatador.mobile.|com.yahoo.mobile.).*
        return "^(" + TextUtils.join("|", cachedPackagePrefixes) + ").*"
    }

    @VisibleForTesting
    @Throws(ClassNotFoundException::class)
    fun requireClass(className: String) {
        // Class.forName throws ClassNotFoundException when the class is absent, and the module
        // checks turn that into config errors.
        Class.forName(className)
    }

    /**
     * The only setter of the flag that checkPhoenixInitialized reads.
     */
    fun setPhoenixInitialized(phoenixInitialized: Boolean) {
        this.isPhoenixInitialized = phoenixInitialized
    }
}
