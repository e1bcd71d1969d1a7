package nl.jalnevia.app.link

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Brings a peer up to date: flushes pending sync if the host reports it synced, otherwise sends
 * a snapshot.
 */
internal suspend fun LinkManager.syncWithPeer(peer: String, companion: String) {
    // Unless the peer is already the linked device, wait up to two minutes for it to become
    // the linked address, and give up if it doesn't.
    if (peer != companion && withTimeoutOrNull(2 * 60_000L) {
            // Polls every 100 ms; on timeout the loop is cancelled at delay and the block yields
            // null.
            while (linkedAddress() != peer) delay(100)
        } == null) return

    if (host.isSynced(peer)) sync.flush(peer) else sendSnapshot(peer)
}
