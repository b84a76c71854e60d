/*
 * Sends handled exceptions to YCrashManager, either at once or, when called on the main thread,
 * after a delay on a main-looper handler that then hands the report to a two-thread pool.
 */
package app.crash

import android.os.Handler
import android.os.Looper
import com.yahoo.mobile.client.share.crashmanager.YCrashManager
import java.util.concurrent.Executors

object CrashReporter {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(2)

    private fun submitReport(e: Throwable) {
        executor.submit(Runnable {
            reportCrash(e)
        })
    }

    private fun reportCrash(e: Throwable) {
        report(e)
    }

    fun reportDelayed(e: Throwable, delayMillis: Long) {
        // Only a call on the main looper is delayed; from any other thread the delay is ignored
        // and the report runs on the caller's thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Negative delays are clamped to zero, so a delay of -100 posts with no wait.
            mainHandler.postDelayed({
                submitReport(e)
            }, delayMillis.coerceAtLeast(0L))
        } else {
            report(e)
        }
    }

    fun report(e: Throwable) {
        YCrashManager.logHandledException(e)
    }
}
