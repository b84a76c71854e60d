/*
 * Parses a favorites backup by reading the version on the root element and passing every later
 * start tag to a handler chosen for that version. Version 1 picks a V1 handler, version 2 a V2
 * handler, and any other number throws. When the document ends, groups and route groups are copied
 * out of a V2 handler, so callers read the same two lists whichever version the file used.
 */
package app.backup.xml

import android.content.Context
import app.extensions.parseIntOrDefault
import org.xml.sax.Attributes
import groups.FavoriteGroup
import groups.RouteGroup2

class FavoritesBackupHandler(context: Context) : BaseXmlHandler() {
    private val context: Context = context.applicationContext
    /**
     * Getters hand out a copy, so callers can't change the parsed lists.
     */
    var groups: List<FavoriteGroup> = ArrayList()
        get() = field.toList()
        private set
    var routeGroups: List<RouteGroup2> = ArrayList()
        get() = field.toList()
        private set
    private var delegate: BaseXmlHandler? = null
    override fun startElement(
        uri: String,
        localName: String,
        qName: String,
        attributes: Attributes
    ) {
        if (qName == "root") {
            // An absent or unparsable version attribute counts as version 1.
            val version = getAttributeOrEmpty(attributes, "version").parseIntOrDefault(1)
            delegate =
                when (version) {
                    1 -> FavoritesBackupHandlerV1()
                    2 -> FavoritesBackupHandlerV2(context)
                    else -> throw IllegalStateException(
                        String.format(
                            "Unsupported backup file version %d",
                            version
                        )
                    )
                }
        } else {
            delegate?.startElement(uri, localName, qName, attributes)
        }
    }

    override fun endDocument() {
        super.endDocument()
        // Nothing is published if no root element was seen.
        val del = delegate ?: return
        // a version 1 result is converted to the version 2 layout
        if (del is FavoritesBackupHandlerV1) {
            delegate = FavoritesBackupHandlerV2(context, del)
        }
        if (delegate is FavoritesBackupHandlerV2) {
            val del2 = delegate as FavoritesBackupHandlerV2
            groups = del2.groups
            routeGroups = del2.routeGroups
        }
    }
}
