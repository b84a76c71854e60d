/*
 * Callbacks for search bar events: query edits, submit, clear, filter and navigation.
 */
package bus.search.ui

interface SearchEventHandler {
    fun onQueryChanged(query: String)
    fun onSubmit()
    fun onSearchClick()
    fun onClear()
    fun onBack()
    fun onFilterChanged()
    fun onNavigateUp()
}
