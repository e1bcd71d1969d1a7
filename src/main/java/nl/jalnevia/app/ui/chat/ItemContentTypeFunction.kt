/*
 * Turns an item-to-content-type lambda into an index lookup over items.
 */
package nl.jalnevia.app.ui.chat

internal class ItemContentTypeFunction(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
