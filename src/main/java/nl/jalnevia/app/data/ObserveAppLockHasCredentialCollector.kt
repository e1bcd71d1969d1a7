/*
 * Emits true for each preferences snapshot that holds an app-lock credential hash and false when
 * the key is absent; the hash itself is not passed downstream.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ObserveAppLockHasCredentialCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[IdentityRepository.Keys.APP_LOCK_CREDENTIAL_HASH] != null)
    }
}
