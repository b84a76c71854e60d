/*
 * Null-or-empty checks for strings, URIs, maps, collections and arrays, callable statically from
 * Java, plus the default shared preferences file name built from the package name.
 */
package strings

import android.content.Context
import android.net.Uri

object StringUtils {
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value.isNullOrEmpty()

    /**
     * A Uri counts as empty when it is null or its string form has no characters.
     */
    @JvmStatic
    fun isEmpty(value: Uri?): Boolean = value == null || value.toString().isEmpty()

    @JvmStatic
    fun isEmpty(value: Map<*, *>?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun isEmpty(value: Collection<*>?): Boolean = value.isNullOrEmpty()

    @JvmStatic
    fun isEmpty(value: Array<*>?): Boolean = value.isNullOrEmpty()

    /**
     * The name of the app's default shared preferences file.
     */
    @JvmStatic
    fun getPreferencesName(context: Context): String = context.packageName + "_preferences"
}
