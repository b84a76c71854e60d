/*
 * Routes a scanned QR string to one of three outcomes. Login QR URLs carry URL-encoded JSON
 * session data, and its hashedGuid is compared with SHA-256 hashes of account guids. A match among
 * accounts opens a confirmation web view; a match only among inactive accounts, or no match at
 * all, shows an error dialog and finishes. otpauth TOTP URIs are handed to another app through an
 * ACTION_VIEW intent, and any other text is reported as an invalid QR. Each failure logs a
 * phnx_qr_flow_failure event before its dialog, and the account lists and feature flag are open
 * properties that subclasses may override.
 */
package com.quatador.mobile.platform.phoenix.core

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

open class QrLoginActivity: PhoenixBaseActivity() {

    /**
     * Login QR URLs are matched against this prefix without regard to case.
     */
    private val qrBaseUrl = "https://login.example/qr/"
    private val otpAuthPrefix = "otpauth://totp/"
    private val hashedGuidKey = "hashedGuid"
    private val sessionIdKey = "sessionId"
    private val sessionDataKey = "sessionData"
    private val sidKey = "sid"
    private val sessionsPath = "account/challenge/qr-code/sessions"

    open fun handleQrUrl(url: String) {
        // When the feature is off, handling stops before any preference is changed.
        if (!isQrScanningEnabled) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_qr_flow_failure",
                "phnx_qr_app_not_enabled")
            DialogHelper.showTitledMessageAndFinish(
                this,
                getString(StringResourceIds.qrNotEnabledTitle),
                getString(StringResourceIds.qrNotEnabledMessage)
            )
            return
        }

        // Once the feature is enabled, the instruction-flow flag is cleared on every scan, even if
        // the QR later turns out to be invalid.
        PhoenixHelper.PhoenixPrefs.putPhoenixBoolean(
            this,
            "show_qr_instruction_flow",
            false
        )
        val accounts = accounts

        // This prefix check ignores case, while the otpauth check below is case-sensitive.
        if (url.startsWith(qrBaseUrl, true)) {
            val encodedSessionData = Uri.parse(url).getQueryParameter(sessionDataKey);
            // Missing or blank sessionData is treated the same as any other invalid QR.
            if (encodedSessionData == null || encodedSessionData.isBlank()) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_qr_flow_failure",
                    "phnx_qr_invalid_url"
                )
                DialogHelper.showTitledMessageAndFinish(
                    this,
                    getString(StringResourceIds.invalidQrTitle),
                    getString(StringResourceIds.invalidQrMessage)
                )
                return
            }
            // getQueryParameter has already decoded the value once, and this is a second decoding
            // pass. Text that doesn't decode is no JSON either, so it ends in the invalid-QR catch below.
            val decodedSessionData = try {
                URLDecoder.decode(encodedSessionData, "UTF-8")
            } catch (e: IllegalArgumentException) {
                ""
            }

            try {
                val sessionDataJson = JSONObject(decodedSessionData)
                // optString yields "" for missing keys, so a missing sessionId is still passed on
                // as an empty sid.
                val qrHashedGuid = sessionDataJson.optString(hashedGuidKey)
                val sessionId = sessionDataJson.optString(sessionIdKey)

                var matchedAccount : AccountSession? = null

                if (qrHashedGuid.isNotEmpty()) {
                    // The loop does not break, so if several accounts hash to the same value, the
                    // last one wins.
                    for (account in accounts) {
                        if (PhoenixUtils.HashUtils.sha256Hex(account.guid) == qrHashedGuid) {
                            matchedAccount = account as AccountSession
                        }
                    }
                }

                if (matchedAccount != null) {
                    launchQrConfirmation(sessionId, matchedAccount)
                } else {

                    // allAccounts reads the manager's inactiveAccounts. A hash match there selects
                    // the inactive-account dialog instead of the no-account one.
                    val allAccounts: List<PhoenixAccount> = allAccounts

                    var existingUserName = ""

                    for (account in allAccounts) {
                        if (PhoenixUtils.HashUtils.sha256Hex(account.guid) == qrHashedGuid) {
                            // If username2 is null, toString yields the text "null", which is not
                            // blank, so the match still selects the inactive-account dialog.
                            existingUserName = account.username2.toString()
                        }
                    }

                    AnalyticsLogger.getInstance().logErrorMessage("phnx_qr_flow_failure",
                        "phnx_qr_no_account"
                    )

                    if (!existingUserName.isBlank()) {
                        DialogHelper.showTitledMessageAndFinish(
                            this,
                            getString(StringResourceIds.qrInactiveAccountTitle),
                            getString(StringResourceIds.qrInactiveAccountMessage)
                        )
                    } else {
                        DialogHelper.showTitledMessageAndFinish(
                            this,
                            getString(StringResourceIds.qrNoAccountTitle),
                            getString(StringResourceIds.qrNoAccountMessage)
                        )
                    }
                }
            } catch (e: JSONException) {
                AnalyticsLogger.getInstance().logErrorMessage("phnx_qr_flow_failure",
                    "phnx_qr_invalid_url"
                )
                DialogHelper.showTitledMessageAndFinish(
                    this,
                    getString(StringResourceIds.invalidQrTitle),
                    getString(StringResourceIds.invalidQrMessage)
                )
            }
        } else if (url.startsWith(otpAuthPrefix)) {
            // TOTP URIs go to whichever app handles them, and this activity is not finished on
            // success.
            openUrlInBrowser(url)
        } else {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_qr_flow_failure",
                "phnx_qr_invalid_url"
            )
            DialogHelper.showTitledMessageAndFinish(
                this,
                getString(StringResourceIds.invalidQrTitle),
                getString(StringResourceIds.invalidQrMessage)
            )
        }
    }

    /**
     * When no app can handle the URI, this logs phnx_no_browser, shows the invalid-QR dialog and
     * finishes.
     */
    private fun openUrlInBrowser(url: String) {
        val urlIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
        try {
            startActivity(urlIntent)
        } catch (e: ActivityNotFoundException) {
            AnalyticsLogger.getInstance().logErrorMessage("phnx_no_browser", null)
            DialogHelper.showTitledMessageAndFinish(
                this,
                getString(StringResourceIds.invalidQrTitle),
                getString(StringResourceIds.invalidQrMessage)
            )
        }
    }

    /**
     * Each read makes a fresh ArrayList snapshot of the manager's accounts.
     */
    protected open val accounts: List<PhoenixAccount>
        get() = ArrayList(AuthManagerImpl.getInstance(this).accounts)

    protected open val allAccounts: List<PhoenixAccount>
        get() = ArrayList((AuthManagerImpl.getInstance(this) as AuthManagerImpl).inactiveAccounts)

    protected open val isQrScanningEnabled: Boolean
        get() = PhoenixConfig.getInstance(this).isFeatureEnabled(PhoenixConfig.ConfigFeature.QR_SCANNING);

    fun launchQrConfirmation(
        sessionId: String,
        matchedAccount: PhoenixAccount
    ) {
        val launchIntent = Intent(this, QRWebviewActivity::class.java)

        // Uses the themed base URI, the default auth authority and the sessions path, with done
        // set to the dismiss URL and sid set to the scanned session id.
        val uri = BaseUri(Uri.Builder()).buildThemedUri(this).scheme("https")
            .authority(AuthSession.getDefaultAuthority(this)).appendEncodedPath(sessionsPath)
            .appendQueryParameter("done", BaseWebViewActivity.getDismissUrl(this))
            .appendQueryParameter(sidKey, sessionId)

        val tcrumb = (matchedAccount as AccountSession).tcrumb

        // tcrumb is added only when the matched account has a non-empty one.
        if (tcrumb.isNotEmpty()) {
            uri.appendQueryParameter("tcrumb", tcrumb)
        }

        launchIntent.putExtra(QRWebviewActivity.EXTRA_URL, uri.build().toString())
        launchIntent.putExtra("userName", matchedAccount.username2)
        startActivity(launchIntent)
        AnalyticsLogger.getInstance().logEvent("phnx_qr_confirmation_page_launched", null)
        // Finishing after the launch removes this activity, so back navigation skips it.
        finish()
    }
}
