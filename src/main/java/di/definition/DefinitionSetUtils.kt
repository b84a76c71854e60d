/*
 * Adds a bean definition to a set, throwing on a duplicate unless the bean's options allow
 * override.
 */
package di.definition

import beans.BeanDefinition
import errors.DefinitionOverrideException

fun HashSet<BeanDefinition<*>>.addDefinition(bean: BeanDefinition<*>) {
    val added = this.add(bean)
    if (!added && !bean.options.isOverride) {
        throw DefinitionOverrideException("Definition '$bean' try to override existing definition. Please use override option to fix it")
    } else if (!added && bean.options.isOverride) {
        // A HashSet add keeps the equal element already present, so removing first lets the new
        // instance replace it.
        this.remove(bean)
        this.add(bean)
    }
}
