package app.database

import android.content.Context
import com.valsatec.android.podcast.service.database.PodcastDatabase

/** The podcast SDK's database, one per process. */
object PodcastDatabaseProvider {
    fun getInstance(context: Context): PodcastDatabase = PodcastDatabase.getInstance(context.applicationContext)
}
