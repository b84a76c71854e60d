/*
 * Hands a redirect's data URI on to AuthActivity, lets a subclass adjust the intent in
 * prepareIntent, and finishes itself so it does not stay on the back stack.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle

abstract class AuthRedirectActivity : Activity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent(this, AuthActivity::class.java)
        intent.data = this.intent.data
        // CLEAR_TOP with SINGLE_TOP reuses an AuthActivity already in the task and delivers this
        // intent to it, instead of stacking a new copy.
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        finish()
        startActivity(prepareIntent(intent))
    }

    abstract fun prepareIntent(intent: Intent): Intent
}
