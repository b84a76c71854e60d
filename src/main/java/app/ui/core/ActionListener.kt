/*
 * Callback contract with one no-argument refresh notification and no result.
 */
package app.ui.core

interface ActionListener {
  fun onRefresh()
}
