/*
 * Maps each app-side event trigger one-to-one onto SnoopyTracker's EventCategory, so callers can
 * pass libraryTrigger to the tracker; toString returns the library category's own string form.
 */
package analytics

import analytics.SnoopyTracker.EventCategory

enum class EventTrigger(val libraryTrigger: EventCategory) {
    LIFECYCLE(EventCategory.LIFECYCLE),
    SCROLL(EventCategory.SCROLL),
    SWIPE(EventCategory.SWIPE),
    ZOOM(EventCategory.ZOOM),
    ROTATE_SCREEN(EventCategory.ROTATE_SCREEN),
    TAP(EventCategory.TAP),
    SCREEN_VIEW(EventCategory.SCREEN_VIEW),
    NOTIFICATION(EventCategory.NOTIFICATION),
    UNCATEGORIZED(EventCategory.UNCATEGORIZED);

    override fun toString(): String {
        return libraryTrigger.toString()
    }
}
