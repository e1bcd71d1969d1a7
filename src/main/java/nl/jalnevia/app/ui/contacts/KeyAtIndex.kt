/*
 * Turns an index into the key computed for the contact stored there.
 */
package nl.jalnevia.app.ui.contacts

import nl.jalnevia.app.data.db.ContactEntity

internal class KeyAtIndex(private val key: (ContactEntity) -> Any, private val items: List<ContactEntity>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
