package app.view

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar
import podcast.R

object ViewUtils {
    /** Tells the user that an action failed, on the given view. */
    fun showErrorMessage(context: Context, view: View) {
        Snackbar.make(view, context.getString(R.string.podcast_action_error), Snackbar.LENGTH_SHORT).show()
    }
}
