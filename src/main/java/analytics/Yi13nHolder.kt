package analytics

import android.app.Application
import i13n.I13nClient
import com.yahoo.mobile.client.share.logging.Log
import java.util.Properties

/**
 * Holder of the shared YI13N instance
 */
class Yi13nHolder {
    companion object Yi13nInitializer {
        /**
         * Holder member
         */
        private var yi13n: I13nClient? = null

        /**
         * Throws IllegalStateException until initialize has created the instance.
         */
        val instance: I13nClient
            get() = checkNotNull(yi13n) {
                "YI13n is not initialized. " +
                        "Make sure Snoopy is initialized"
            }

        /**
         * Initialize YI13n instance inside Snoopy.
         * If YI13n is already initialized, re-initialization will be ignored.
         *
         * @param yi13nProperties
         * @throws Exception
         */
        @Throws(Exception::class)
        fun initialize(application: Application, yi13nProperties: Properties) {
            // Only the first call builds the instance; properties passed later are ignored.
            if (yi13n == null) {
                yi13n = I13nClient.create(application, yi13nProperties)
                // Runs asynchronously; StartupCallback only logs success.
                yi13n?.forceRefreshAsync(StartupCallback)
            } else {
                Log.debug("YSNYI13NUtil", "YI13N instance is already initialized")
            }
        }
    }
}
