/*
 * Receives each stored preferences snapshot and re-emits the show-caller flag to the wrapped
 * collector, one value per snapshot.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Whether the caller is shown. Default **on**. */
class AppLockShowCallerCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Repeated equal values are passed on unfiltered.
        downstream.emit(value[IdentityRepository.Keys.APP_LOCK_SHOW_CALLER] ?: true)
    }
}
