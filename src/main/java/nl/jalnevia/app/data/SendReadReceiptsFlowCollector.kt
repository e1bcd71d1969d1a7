/*
 * Emits SEND_READ_RECEIPTS for every snapshot, even an unchanged one, reading a missing key as
 * true.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SendReadReceiptsFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[IdentityRepository.Keys.SEND_READ_RECEIPTS] ?: true)
    }
}
