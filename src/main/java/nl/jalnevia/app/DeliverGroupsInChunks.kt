/*
 * Deduplicates address names and walks them in fixed-size batches, pausing between batches;
 * reconnected sessions get their pending work flushed, others are reset and their peer signalled.
 */
package nl.jalnevia.app

import kotlinx.coroutines.delay

suspend fun AppController.deliverGroupsInChunks(addressNames: List<String>) {
    val chunks = addressNames.distinct().chunked(AppController.GROUP_DELIVERY_BATCH)
    chunks.forEachIndexed { index, chunk ->
        // Wait between chunks so later batches are not sent all at once.
        if (index > 0) delay(AppController.GROUP_DELIVERY_BATCH_PAUSE_MS)
        for (addressName in chunk) {
            if (isReconnected(addressName)) {
                flushPendingOnSession(addressName)
                continue
            }
            // Names without a retry identity are skipped, with no reset.
            val identity = resolveRetryIdentity(addressName) ?: continue
            resetConnection(addressName)
            signalPeer(identity)
        }
    }
}
