/*
 * Static helpers for Java callers: a new OkHttp client builder, and whether the device runs below
 * Android 6.0.
 */
package client

import android.os.Build
import okhttp3.OkHttpClient

object ClientBuilderFactory {
    @JvmStatic
    fun createBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()

    @JvmStatic
    fun isPreMarshmallow(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
}
