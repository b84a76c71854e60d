/*
 * Base holding the key and default value for Bundle-backed property delegates.
 */
package app.delegates

import android.os.Bundle
import kotlin.properties.ReadWriteProperty

abstract class BundleValueDelegate<T>(protected val key: String, protected val defaultValue: T) : ReadWriteProperty<Bundle, T>
