/*
 * Base class for a bound service: each onBind calls the subclass's create(this) and returns that
 * binder's IBinder.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class BaseFidoService<T : ServiceBinder> : Service(), ServiceBinderFactory<T> {
    override fun onBind(intent: Intent?): IBinder {
        return this.create(this).getIBinder()
    }
}
