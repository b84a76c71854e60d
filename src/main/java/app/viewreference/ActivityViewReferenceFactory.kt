/*
 * Creates references that clear themselves when the activity's lifecycle reaches destroy.
 */
package app.viewreference

import androidx.appcompat.app.AppCompatActivity

class ActivityViewReferenceFactory<T>(private val activity: AppCompatActivity) : ViewReferenceFactory<T> {
    override fun create(): ViewReference<T> {
        return LifecycleViewReference(activity.lifecycle)
    }
}
