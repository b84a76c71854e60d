/*
 * Has no layout. It builds one PrivacyConfig2 request from the extras (account id, header map,
 * login hint, optional brand) and dispatches it by link type. It stays open until the callback,
 * which opens the returned URI when one exists and then finishes. An unlisted link type finishes
 * at once.
 */
package com.quatador.mobile.privacy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import privacy.ConsentLink
import privacy.PrivacyConfig2
import privacy.PrivacyManager
import privacy.PrivacySettingsFragment
import privacy.ResultCallback
import privacy.getMapExtra

/**
 * Started by PrivacySettings.LinkBuilder. Requests the link of the type in the extras for the
 * account, login hint and brand given there, opens it in the browser and finishes.
 */
class PrivacyLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = PrivacySettingsFragment.PrivacyAccountHolder(
            intent.getStringExtra("com.quatador.mobile.privacy.guid"),
            intent.getMapExtra("com.quatador.mobile.privacy.authenticationHeader")
        )
        val builder = PrivacyConfig2.createBuilder(applicationContext)
            .setLoginHint(intent.getStringExtra("com.quatador.mobile.privacy.loginHint"))
            .setPrivacyAccount(account)
            .setCallback(object : ResultCallback {
                override fun onSuccess(consentLink: ConsentLink) {
                    // Both callbacks hop to the UI thread before startActivity or finish, whatever
                    // thread they arrive on. A null uri only finishes.
                    runOnUiThread {
                        consentLink.uri?.let { startActivity(Intent(Intent.ACTION_VIEW, it)) }
                        finish()
                    }
                }

                override fun onFailure(e: Exception) {
                    runOnUiThread { finish() }
                }
            })
        // setBrand is called only when the brand extra is present.
        intent.getStringExtra("com.quatador.mobile.privacy.brand")?.let { builder.setBrand(it) }
        val request = builder.build()
        // Each listed value calls one dispatch function. A missing linkType reads as 0, falls to
        // else and finishes without sending a request.
        when (intent.getIntExtra("com.quatador.mobile.privacy.linkType", 0)) {
            1 -> PrivacyManager.dispatchDashboard(request)
            8 -> PrivacyManager.dispatchPrivacyChoices(request)
            9 -> PrivacyManager.dispatchCaNotice(request)
            10 -> PrivacyManager.dispatchPartnerChoicesLink(request)
            11 -> PrivacyManager.dispatchPartnerCaNotice(request)
            12 -> PrivacyManager.dispatchDoNotSell(request)
            13 -> PrivacyManager.dispatchWaPolicyLink(request)
            else -> finish()
        }
    }
}
