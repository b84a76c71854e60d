/*
 * Lets the host create a BaseErrorView for a given Context.
 */
package app.resources

import android.content.Context
import com.valsatec.android.podcast.core.utils.view.BaseErrorView

interface ViewFactory {
    fun createView(context: Context): BaseErrorView
}
