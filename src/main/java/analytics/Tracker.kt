/*
 * Declares how a tracker dispatches events, keeps counters, and records screens and errors.
 */
package analytics

interface Tracker {

    fun dispatch(event: YSNEvent)
    fun getCount(): Int
    fun setCounter(eventName: String, count: Int?)
    fun recordScreen(viewName: String, viewPackage: String?)
    fun recordError(info: String)
}
