/*
 * Key function that gives null for every item.
 */
package nl.jalnevia.app.ui.groups

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
