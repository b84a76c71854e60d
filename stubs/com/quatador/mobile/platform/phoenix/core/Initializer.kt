// Stand-in for the Initializer of phoenix's DCR module (dynamic client registration, an outside
// module that no registry serves; its ClientAssertion is loaded by name in AuthHelper): only the
// member that PhoenixCoreInitializer calls. It registers no client.
package com.quatador.mobile.platform.phoenix.core

import android.content.Context

class Initializer {
    fun execute(context: Context) {
    }
}
