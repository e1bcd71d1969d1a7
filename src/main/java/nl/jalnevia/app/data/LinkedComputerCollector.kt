/*
 * Converts each Preferences snapshot into an optional pair of the linked computer's name and
 * timestamp, and emits it downstream.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LinkedComputerCollector(
    private val downstream: FlowCollector<Pair<String, Long>?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val addressName = value[IdentityRepository.Keys.LINKED_COMPUTER]
        // Only the name decides presence: a name without a time emits (name, 0L), while a time
        // without a name emits null.
        downstream.emit(
            if (addressName != null) addressName to (value[IdentityRepository.Keys.LINKED_COMPUTER_AT] ?: 0L) else null
        )
    }
}
