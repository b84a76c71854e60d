/*
 * Produces a ServiceBinder subtype for a given Service.
 */
package com.quatador.mobile.platform.phoenix.core

import android.app.Service

interface ServiceBinderFactory<T: ServiceBinder> {
    fun create(service: Service): T
}
