/*
 * Content type function that gives null for every item.
 */
package nl.jalnevia.app.ui.groups

object NullContentType : (Any?) -> Any? {
    override fun invoke(`item`: Any?) = null
}
