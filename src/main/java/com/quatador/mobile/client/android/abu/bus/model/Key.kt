package com.quatador.mobile.client.android.abu.bus.model

/**
 * A key of the route search keypad. [display] is its label and [data] the text it types; a
 * [Action.Route] key switches the keypad to the layout named by [data]. [span] is its width
 * relative to the other keys of its row.
 */
data class Key(
    val display: String,
    val data: String,
    val input: Input?,
    val action: Action,
    val span: Float
) {
    enum class Input {
        Append,
        Replace,
        Delete
    }

    enum class Action {
        Route,
        SearchCategory,
        SearchPrefix,
        SearchSuffix,
        SearchKeyword
    }

    /**
     * A search request: the typed text and the kind of search to run.
     */
    data class SearchType(
        val text: String,
        val searchType: Action
    )
}
