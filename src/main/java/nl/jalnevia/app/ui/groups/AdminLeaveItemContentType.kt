/*
 * Returns contentType applied to items[index]; an index outside items throws.
 */
package nl.jalnevia.app.ui.groups

class AdminLeaveItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
