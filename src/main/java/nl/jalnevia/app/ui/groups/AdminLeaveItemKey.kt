/*
 * Returns the key function applied to items[index], mapping an index to an item key.
 */
package nl.jalnevia.app.ui.groups

class AdminLeaveItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
