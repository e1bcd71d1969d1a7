/*
 * Singleton that returns null for any input, contact or not.
 */
package nl.jalnevia.app.ui.contacts

internal object NullKeyProvider : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
