/*
 * Maps a list index to the key of the item stored there.
 */
package nl.jalnevia.app.ui.groups

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
