package app.di.instance

import bean.BeanDefinition
import core.Koin

/**
 * Definition Instance Factory - Create new instance every request
 */
class FactoryInstanceFactory<T>(koin: Koin, beanDefinition: BeanDefinition<T>) : InstanceFactory<T>(koin, beanDefinition) {
   override fun close() {
      // A new instance is made per request and none is kept, so close passes null.
      definition.callbacks.onClose?.invoke(null)
   }

   override fun create(context: InstanceContext): T = resolve(context)
}
