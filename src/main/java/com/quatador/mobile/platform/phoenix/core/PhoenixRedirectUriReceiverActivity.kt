package com.quatador.mobile.platform.phoenix.core

import android.content.Intent

/**
 * Receives the sign-in redirect URI (its intent filter is in the manifest) and hands it on to
 * AuthActivity.
 */
class PhoenixRedirectUriReceiverActivity : AuthRedirectActivity() {
    override fun prepareIntent(intent: Intent): Intent = intent
}
