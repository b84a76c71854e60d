/*
 * Callback contract reporting an integer start/end range as either changed or cleared.
 */
package app.ui.core

interface OnRangeChangeListener {
  fun onRangeChanged(start: Int, end: Int)
  fun onRangeCleared(start: Int, end: Int)
}
