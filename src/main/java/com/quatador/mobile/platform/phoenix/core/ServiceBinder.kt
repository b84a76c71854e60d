package com.quatador.mobile.platform.phoenix.core

import android.os.IBinder

/**
 * The binder that a BaseFidoService hands to its clients.
 */
interface ServiceBinder {
    fun getIBinder(): IBinder
}
