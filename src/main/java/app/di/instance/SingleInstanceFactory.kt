/*
 * Keeps one lazily created instance per definition: create fills the cache under a lock, resolve
 * returns the cached value once set, and close passes that value to the close callback, then
 * clears it.
 */
package app.di.instance

import bean.BeanDefinition
import core.Koin

/**
 * Definition Instance Factory - Create one instance and reuse it
 */
class SingleInstanceFactory<T>(koin: Koin, beanDefinition: BeanDefinition<T>) : InstanceFactory<T>(koin, beanDefinition) {
   private var instance: T? = null

   override fun resolve(context: InstanceContext): T = instance ?: super.resolve(context) ?: error("Single instance created couldn't return value")

   override fun close() {
      definition.callbacks.onClose?.invoke(instance)
      instance = null
   }

   override fun create(context: InstanceContext): T {
      synchronized(this) {
         // Checking inside the lock stops concurrent callers from each building an instance.
         if(!isCreated()) {
            instance = resolve(context)
         }
      }
      return instance ?: error("Single instance created couldn't return value")
   }

   fun isCreated() = instance != null
}
