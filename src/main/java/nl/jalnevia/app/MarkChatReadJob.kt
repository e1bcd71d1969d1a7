package nl.jalnevia.app

import android.util.Log
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.PairingIdentity

/**
 * Sends read receipt [receiptId], covering [allIds], to [addressName] in bursts through
 * deliverWithReconnect, then schedules it for background retry and drops its job entry.
 */
internal suspend fun AppController.markChatReadJob(receiptId: String, allIds: List<String>, identity: PairingIdentity, addressName: String) {
    val receipt = MessageEnvelope.ReadReceipt(receiptId, allIds)
    // markChatReadBurst always returns false, so this call never sees a successful send.
    deliverWithReconnect(identity, "Read receipt $receiptId") { count -> markChatReadBurst(addressName, receipt, count) }
    Log.w("JalneViaCrypto", "Read receipt $receiptId to $addressName unanswered after burst + reconnect — handing off to background retry.")
    // The next attempt is one retry interval from now, e.g. 60_000 ms puts it a minute out.
    pendingOutgoingRepository.updateNextAttempt(receiptId, System.currentTimeMillis() + retrySettings.intervalMs)
    readReceiptJobs.remove(receiptId)
}
