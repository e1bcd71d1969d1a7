/*
 * Reads the stored app-lock credential type from each preferences snapshot and forwards it
 * downstream as a SecretType.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppLockCredentialTypeCollector<T>(private val downstream: FlowCollector<SecretType?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {

        // SecretType.valueOf throws IllegalArgumentException if the stored string matches no
        // constant, and that exception leaves emit.
        downstream.emit(
            // An unset value maps to null.
            value = value[IdentityRepository.Keys.APP_LOCK_CREDENTIAL_TYPE]?.let { SecretType.valueOf(value = it) }
        )
    }
}
