package com.quatador.mobile.platform.phoenix.core

import android.content.Context

internal object AccountKeyConfig {
    object Flags {
        /**
         * True when the app turns account key off with the manifest meta-data
         * "phoenix_account_key_disabled".
         */
        fun isDisabled(context: Context): Boolean =
            PhoenixUtils.ManifestMetadata.getAppMetaData(context)?.getBoolean("phoenix_account_key_disabled", false) ?: false
    }
}
