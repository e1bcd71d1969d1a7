package nl.jalnevia.app

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.PendingOutgoingRepository
import nl.jalnevia.app.data.db.PendingOutgoingKind

class AppController(
    context: Context,
    private val messageRepository: MessageRepository,
    private val pendingOutgoingRepository: PendingOutgoingRepository,
) {
    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val identityRepository = IdentityRepository(appContext)
    private val readReceiptJobs = mutableMapOf<String, Job>()

    /** Serialises [markChatRead] passes so the mark-read + receipt stage is atomic and concurrent
     * chat-opens can't stage duplicate receipts. */
    private val readMarkLock = Mutex()

    suspend fun markChatRead(addressName: String) {
        readMarkLock.withLock {
            val messageIds = messageRepository.markIncomingRead(addressName)
            // Nothing was newly read, so no receipt is staged. Returning inside withLock still
            // releases the lock.
            if (messageIds.isEmpty()) return
            if (!identityRepository.observeSendReadReceipts().first()) return
            val identity = resolveRetryIdentity(addressName) ?: return
            // Supersede any read receipts already queued for this contact with a single receipt
            // carrying the cumulative (deduped) set of ids, folding in the discarded receipts' ids.
            val existing = pendingOutgoingRepository.getForContact(addressName)
                .filter { it.kind == PendingOutgoingKind.READ_RECEIPT }
            // Cancel the in-flight sends and the queued rows first, so only the replacement
            // receipt stays pending for this contact.
            existing.forEach {
                readReceiptJobs.remove(it.messageId)?.cancel()
                pendingOutgoingRepository.cancel(it.messageId)
            }
            // Fold in the ids from the superseded receipts, so the peer still learns of them.
            // Example: queued [a, b] plus newly read [b, c] stages [a, b, c].
            val toStage = (existing.flatMap { readReceiptIds(it.text) } + messageIds).distinct()
            val receiptId = UUID.randomUUID().toString()
            pendingOutgoingRepository.stage(
                addressName,
                receiptId,
                System.currentTimeMillis(),
                toStage.joinToString("\n"),
                0L,
                PendingOutgoingKind.READ_RECEIPT,
            )
            Log.d(
                "JalneViaCrypto",
                "Read ${messageIds.size} message(s) from $addressName — sending read receipt $receiptId (${toStage.size} id(s)).",
            )
            // The job is kept under its receipt id so a matching ack, or a later superseding pass,
            // can cancel it.
            readReceiptJobs[receiptId] = scope.launch {
                sendEnvelope(addressName, MessageEnvelope.ReadReceipt(receiptId, toStage))
            }
        }
    }

    private fun onReadReceiptReceived(addressName: String, receipt: MessageEnvelope.ReadReceipt) {
        // The ack goes out even when our own receipt setting is off, so the sender stops resending
        // this receipt.
        sendEnvelope(addressName, MessageEnvelope.ReadReceiptAck(receipt.receiptId))
        scope.launch {
            if (!identityRepository.observeSendReadReceipts().first()) return@launch
            messageRepository.markOutgoingRead(addressName, receipt.messageIds)
            Log.d(
                "JalneViaCrypto",
                "$addressName read ${receipt.messageIds.size} of our message(s).",
            )
        }
    }

    private fun onReadReceiptAckReceived(addressName: String, ack: MessageEnvelope.ReadReceiptAck) {
        Log.d("JalneViaCrypto", "Read receipt ${ack.receiptId} arrived at $addressName.")
        // An ack ends the send job for that receipt and marks its queued row delivered.
        readReceiptJobs.remove(ack.receiptId)?.cancel()
        scope.launch { pendingOutgoingRepository.delivered(ack.receiptId) }
    }

}
