package app.settings.compose

/**
 * A lambda that maps an index-based selection to the matching enum option.
 *
 * @param options The array of enum options, in index order.
 * @param onSelected The action to perform when an option is selected.
 */
class EnumIndexCallback<T : Enum<T>>(
    private val options: Array<T>,
    private val onSelected: (T) -> Unit
) : (Int) -> Unit {
    /**
     * Invoked with the selected index; indices outside [options] are ignored.
     *
     * @param index The selected item index into the [options] array.
     */
    override fun invoke(index: Int) {
        // A negative or too-large index calls nothing instead of throwing. With three options, for
        // example, index 3 is dropped.
        options.getOrNull(index)?.let(onSelected)
    }
}
