/*
 * Gives SAX handlers an attribute lookup that returns an empty string when the value is absent or
 * the lookup throws.
 */
package app.backup.xml

import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

abstract class BaseXmlHandler : DefaultHandler() {
    protected fun getAttributeOrEmpty(attributes: Attributes, tag: String) = (try {
            attributes.getValue(tag)
        } catch (ex: Exception) {
            null
        })
            ?: ""
}
