/*
 * Emits SHARE_PICTURE_IN_GROUPS for every snapshot, so sharing counts as enabled until the key is
 * stored.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SharePictureInGroupsFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[IdentityRepository.Keys.SHARE_PICTURE_IN_GROUPS] ?: true)
    }
}
