/*
 * Turns a stream of stored preferences into a stream of auto-backup states by wrapping each
 * downstream collector in a per-value collector.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoBackupStateFlow(
    private val upstream: Flow<Preferences>
) : Flow<IdentityRepository.AutoBackupState> {
    override suspend fun collect(collector: FlowCollector<IdentityRepository.AutoBackupState>) {
        upstream.collect(AutoBackupStateCollector(collector))
    }
}
