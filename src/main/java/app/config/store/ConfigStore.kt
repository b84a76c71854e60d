package app.config.store

import android.content.Context
import java.io.File

/**
 * Keeps the last fetched config JSON in a file, so it is answered again after a restart.
 */
class ConfigStore private constructor() {
    private lateinit var file: File

    fun initialize(context: Context) {
        file = File(context.filesDir, "remote_config.json")
    }

    /**
     * Null when nothing has been stored yet.
     */
    fun read(): String? = if (file.exists()) file.readText() else null

    fun write(json: String) {
        file.writeText(json)
    }

    companion object {
        private val instance = ConfigStore()

        @JvmStatic
        fun getInstance(): ConfigStore = instance
    }
}
