/*
 * Holds strict and lenient flags with a started flag, a registry from the default storage, a
 * listener list and a definition set; createContext merges its flags into DefinitionOptions.
 */
package di.definition

import app.typekey.KeyValue
import beans.BeanDefinition
import beans.DefinitionOptions
import storage.StorageRegistry

class DefinitionContext(private val strict: Boolean, private val lenient: Boolean) {
    var started: Boolean = false
    val registry: KeyValue = StorageRegistry.getDefaultStorage()
    val listeners: java.util.ArrayList<KeyValue> = ArrayList<KeyValue>()
    val definitions: HashSet<BeanDefinition<*>> = HashSet<BeanDefinition<*>>()

    fun createContext(lenient: Boolean, strict: Boolean = false): DefinitionOptions {
        // Each flag is ORed, so a call can turn one on but never off: with strict set here,
        // createContext(false) still gives strict true.
        return DefinitionOptions(this.strict || strict, this.lenient || lenient)
    }
}
