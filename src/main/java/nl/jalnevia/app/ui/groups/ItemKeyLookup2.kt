package nl.jalnevia.app.ui.groups

/** Key of the item at an index of a LazyColumn items() list. */
class ItemKeyLookup2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
