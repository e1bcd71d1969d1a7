/*
 * Forwards the stored display name from each preferences snapshot, or null when the key is unset.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DisplayNameCollector<T>(
    private val collector: FlowCollector<String?>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as Preferences)[IdentityRepository.Keys.DISPLAY_NAME])
    }
}
