/*
 * Stateless singleton that gives every contact the same content type, null.
 */
package nl.jalnevia.app.ui.contacts

import nl.jalnevia.app.data.db.ContactEntity

internal object NullContentTypeProvider : (ContactEntity) -> Any? {
    override fun invoke(contact: ContactEntity): Any? = null
}
