package threading

import android.os.Handler
import android.os.Looper

/**
 * Runs tasks on the main looper.
 */
object MainThreadExecutor {
    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun post(task: Runnable) {
        handler.post(task)
    }

    /** Runs the task at once when called on the main thread, else posts it. */
    @JvmStatic
    fun runOnMainThread(task: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run() else handler.post(task)
    }
}
