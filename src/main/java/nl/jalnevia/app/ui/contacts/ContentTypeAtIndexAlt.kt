/*
 * Identical to ContentTypeAtIndex: index in, contentType of items[i] out; bad indexes throw.
 */
package nl.jalnevia.app.ui.contacts

import nl.jalnevia.app.data.db.ContactEntity

internal class ContentTypeAtIndexAlt(private val contentType: (ContactEntity) -> Any?, private val items: List<ContactEntity>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
