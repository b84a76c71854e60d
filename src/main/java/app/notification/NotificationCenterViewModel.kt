/*
 * View model exposing the notification messages as a Flow that loads them when it is collected.
 */
package app.notification

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.notifications.BusDatabase
import app.notifications.NotificationStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class NotificationCenterViewModel (application: Application):  AndroidViewModel(application) {

    /**
     * The flow builder is cold, so each collector repeats the database open and the message load,
     * and gets a single emission.
     */
    val messages = flow {
        // The database copy is closed right after opening, before the messages are read.
        val db = BusDatabase.openBusDatabaseCopy(application)
        db.close()
        val messages = NotificationStore(application).getMessages()
        emit(messages)
    }

}
