/*
 * Maps each app-side event type onto SnoopyTracker's EventType; SCREEN_VIEW maps to the library's
 * SCREENVIEW spelling, and toString keeps the Kotlin constant name.
 */
package analytics

import analytics.SnoopyTracker.EventType as EventType2

enum class EventType(val libraryType: EventType2) {
    STANDARD(EventType2.STANDARD),
    SCREEN_VIEW(EventType2.SCREENVIEW),
    TIMED_START(EventType2.TIMED_START),
    TIMED_END(EventType2.TIMED_END),
    NOTIFICATION(EventType2.NOTIFICATION),
    WIDGET(EventType2.WIDGET),
}
