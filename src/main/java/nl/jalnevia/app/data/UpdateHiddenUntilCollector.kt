/*
 * Forwards the UPDATE_HIDDEN_UNTIL value from each Preferences snapshot, emitting 0L when the key
 * has no value.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UpdateHiddenUntilCollector(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The 0L fallback keeps the emitted type a non-null Long.
        downstream.emit(value[IdentityRepository.Keys.UPDATE_HIDDEN_UNTIL] ?: 0L)
    }
}
