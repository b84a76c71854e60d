/*
 * Gathers partner and install facts for the app once per process: whether it is preinstalled,
 * which install source the secure settings record for it, the partner ID from those settings or
 * from the locker app's metadata, and the install referrer kept in shared preferences. Property
 * initializers compute the first three in declaration order. The init block then loads the
 * referrer and, if none is stored yet, listens on a local broadcast until one arrives. getOrCreate
 * caches the single instance, so the first call's context and log level decide every later result.
 */
package app.partner

import analytics.LogLevel
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.annotation.VisibleForTesting
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.text.StringUtils
import com.yahoo.mobile.client.share.logging.Log

class PartnerManager private constructor(context: Context?, logLevel: LogLevel) {

    /**
     * Holder for the partner ID; readPartnerInfo returns it with a null ID when the locker
     * metadata lacks that entry.
     */
    class PartnerInfo {
        var partnerId: String? = null
    }

    /**
     * Both are set only when registerReferrerReceiver finds no stored referrer.
     */
    var localBroadcastManager: LocalBroadcastManager? = null
    var installReferrerFilter: IntentFilter? = null

    /**
     * Null until loadInstallReferrer finds the INSTALL_REFERRER entry; it is reloaded when the
     * referrer broadcast arrives.
     */
    var installReferrer: String? = null
        private set

    /**
     * Declared before the initializers below because checkPreInstalled and getInstallPartner read
     * it while those initializers run.
     */
    private var logLevel: LogLevel = logLevel

    private val preInstalled = checkPreInstalled(context)
    private val installSource = getInstallPartner(context)

    private val partnerInfo = readPartnerInfo(context)

    init {
        this.logLevel = logLevel
        // With a null context every fact stays false or null and no receiver is registered.
        if (context?.applicationContext == null) {
            installReferrer = null
        } else {
            loadInstallReferrer(context)
            registerReferrerReceiver(context)
        }
    }

    val partnerId: String?
        get() = partnerInfo?.partnerId

    /**
     * True for any recorded install source other than "preinstalled", which counts toward
     * isPreInstalled instead.
     */
    val isPartnerInstalled: Boolean
        get() = installSource != null && "preinstalled" != installSource

    /**
     * True from the system package flags alone, or from an installation setting of "preinstalled"
     * even when those flags are clear.
     */
    val isPreInstalled: Boolean
        get() = preInstalled || "preinstalled" == installSource

    @VisibleForTesting
    fun registerReferrerReceiver(context: Context) {
        val installReferrer = installReferrer
        // Listens only while no non-blank referrer is stored; otherwise nothing is registered.
        if (installReferrer == null || StringUtils.isBlank(installReferrer)) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context)
            installReferrerFilter = IntentFilter()
            installReferrerFilter!!.addAction("com.yahoo.mobile.client.android.snoopy.partner.INSTALL_REFERRER_RECEIVED")
            localBroadcastManager?.let { localBroadcast ->
                val broadcastReceiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        if (StringUtils.equals("com.yahoo.mobile.client.android.snoopy.partner.INSTALL_REFERRER_RECEIVED",
                                        intent.action, true)) {
                            // Reads the referrer again from preferences and then unregisters, so
                            // the receiver handles one matching broadcast and stops, whatever
                            // value it found.
                            loadInstallReferrer(context)

                            localBroadcastManager?.unregisterReceiver(this)
                        }
                    }
                }

                localBroadcast.registerReceiver(broadcastReceiver, installReferrerFilter!!)
            }
        }
    }

    private fun loadInstallReferrer(context: Context) {
        val sharedPreferences = context.applicationContext
                .getSharedPreferences("com.yahoo.mobile.client.android.snoopy.partner", Context.MODE_PRIVATE)

        if (sharedPreferences == null) {
            installReferrer = null
            return
        }

        // An absent key leaves the referrer null.
        installReferrer = sharedPreferences.getString("INSTALL_REFERRER", null)
    }


    companion object {
        // static singleton
        private var instance: PartnerManager? = null

        fun getOrCreate(context: Context?, logLevel: LogLevel): PartnerManager {
            return synchronized(this) {
                // The lock makes concurrent first calls build one instance; only the application
                // context is passed in, and later arguments are ignored once the instance exists.
                instance ?: PartnerManager(context?.applicationContext, logLevel).also { instance = it }
            }
        }
    }

    /**
     * Determine if the application is preinstalled or not, from the package flags.
     *
     * @param context caller's context
     * @return `true` if the application is preinstalled, `false` otherwise
     */
    private fun checkPreInstalled(context: Context?): Boolean {
        if (context == null) {
            Log.error("PartnerManager", "Can not get the context.")
            return false
        }

        val packageManager = context.packageManager
        if (packageManager == null) {
            Log.error("PartnerManager", "Can not get the packageManager from the context.")
            return false
        }

        val packageName = context.packageName
        if (packageName == null) {
            Log.error("PartnerManager", "Can not get the package name of the current application.")
            return false
        }

        try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)

            // Either flag marks an app from the system image, whether or not it was later updated.
            val isSystem = applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM
            val isUpdatedSystem = applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
            val isPreInstalled = isSystem != 0 || isUpdatedSystem != 0

            // Debug output appears only at BASIC or higher.
            if (logLevel.level >= LogLevel.BASIC.level) {
                Log.debug("PartnerManager", "Is $packageName pre-installed ? : $isPreInstalled")
            }

            return isPreInstalled
        } catch (e: PackageManager.NameNotFoundException) {
            Log.error("PartnerManager", "Can not access the package information of the current application.", e)
        }

        return false
    }

    /**
     * Retrieve the partner who helps the installation of the application and return its ID.
     *
     * @param context caller's context
     * @return the partner's ID, a null value else
     */
    private fun getInstallPartner(context: Context?): String? {
        if (context == null) {
            Log.error("PartnerManager", "Can not get the context.")
            return null
        }

        val packageName = context.packageName
        if (packageName == null) {
            Log.error("PartnerManager", "Can not get the package name of the current application.")
            return null
        }

        // Looks up the secure setting named after this package under the installation prefix; null
        // means no source was recorded.
        val partnerId = PartnerSettings.getSetting(context, "installation.", packageName)

        if (logLevel.level >= LogLevel.BASIC.level) {
            val message = if (partnerId != null) "yes ($partnerId)" else "no"
            Log.debug("PartnerManager", "Is $packageName installed thanks to a partner ? : $message")
        }

        return partnerId
    }

    /**
     * Read the partner information from the secure settings and, if it is not there, from the
     * metadata of the locker application package.
     */
    private fun readPartnerInfo(context: Context?): PartnerInfo? {
        if (context == null) {
            Log.error("PartnerManager", "Can not get the context.")
            return null
        }

        val partnerInfo = PartnerInfo()
        // The secure settings take priority; the locker app is consulted only when they hold no
        // ID.
        partnerInfo.partnerId = PartnerSettings.getSetting(context, "meta.", "partner_id")

        // Fall back to the metadata of the locker app.
        if (partnerInfo.partnerId == null) {
            try {
                val applicationInfo = context.packageManager.getApplicationInfo(
                        "com.yahoo.android.locker", PackageManager.GET_META_DATA)
                // A missing locker package, or a locker without metadata, makes this return null,
                // so partnerId then reads as null.
                val lockerMetaData = applicationInfo.metaData ?: return null
                partnerInfo.partnerId = lockerMetaData.getString("partner_id")
            } catch (nnfe: PackageManager.NameNotFoundException) {
                return null
            }

        }

        return partnerInfo
    }
}
