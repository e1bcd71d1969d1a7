/*
 * Stores each emitted contact list as the controller's contactsCache, replacing the previous list
 * instead of merging into it.
 */
package nl.jalnevia.app

import kotlinx.coroutines.flow.FlowCollector
import nl.jalnevia.app.data.db.ContactEntity

class ContactsCollector(private val controller: AppController) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        controller.contactsCache = value
    }
}
