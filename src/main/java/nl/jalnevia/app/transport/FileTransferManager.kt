/*
 * Sends a byte array to a peer by hashing it with SHA-256, wrapping it in a file envelope,
 * encrypting it with the peer's session and splitting the ciphertext into numbered chunks, then
 * waiting for one done frame keyed by a random transfer id. On the receiving side,
 * handleIncomingChunk collects chunks per transfer id, acknowledges once all have arrived, then
 * reassembles, decrypts, checks the hash and reports through onFileReceived. The outgoing and
 * incoming maps are the state shared between the frame handlers and the coroutines launched on
 * scope. A watcher drops idle incoming transfers, and a failed hash check sends repeated
 * integrity-failure notices back.
 */
package nl.jalnevia.app.transport

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.crypto.SessionManager

/**
 * Encrypted, integrity-checked file transfer over data-channel stream 3 (chunks)
 * and stream 4 (per-transfer "done" acks).
 */
class FileTransferManager(
    private val scope: CoroutineScope,
    private val transport: WebRtcTransport,
    private val sessionFor: (addressName: String) -> SessionManager?,
    private val onFileReceived: (addressName: String, messageId: String, fileName: String, mimeType: String, bytes: ByteArray, integrityOk: Boolean) -> Unit,
) {

    /**
     * Keyed by the random transfer id; an entry exists only while sendFile's coroutine is feeding
     * chunks or awaiting the ack, and handleTransferDone completes its deferred.
     */
    private val outgoing = ConcurrentHashMap<Long, OutgoingTransfer>()
    /**
     * Keyed by the sender's transfer id; an entry is created by the first chunk seen and removed
     * on completion or by the idle watcher.
     */
    private val incoming = ConcurrentHashMap<Long, IncomingTransfer>()

    private fun log(line: String) { transport.appendExternalLog("[File] $line") }

    /**
     * Scans both maps, so the peer counts as active from the moment a transfer entry is stored
     * until it is removed.
     */
    fun isActive(addressName: String): Boolean =
        outgoing.values.any { it.addressName == addressName } ||
            incoming.values.any { it.addressName == addressName }

    /**
     * Preconditions are checked synchronously so a missing session or closed connection reports
     * false at once; everything else runs on Dispatchers.Default, and onResult is invoked from
     * that coroutine.
     */
    fun sendFile(
        addressName: String,
        messageId: String,
        fileName: String,
        mimeType: String,
        fileBytes: ByteArray,
        onResult: (Boolean) -> Unit,
    ) {
        val session = sessionFor(addressName)
        if (session == null || !transport.isOpen(addressName)) {
            log("Can't send $fileName to $addressName — session=${session != null}, connection open=${transport.isOpen(addressName)}.")
            onResult(false); return
        }
        scope.launch(Dispatchers.Default) {
            // The hash of the plain file bytes travels inside the encrypted envelope as lowercase
            // hex, so the receiver can verify it after decryption.
            val sha256Hex = MessageDigest.getInstance("SHA-256").digest(fileBytes)
                .joinToString("") { "%02x".format(it) }
            val plaintext = MessageEnvelopeCodec.encode(
                MessageEnvelope.FileTransfer(
                    messageId = messageId, fileName = fileName, mimeType = mimeType,
                    sha256 = sha256Hex, bytes = fileBytes,
                )
            )
            val ciphertext = session.encrypt(plaintext)
            // Distinguishes concurrent transfers; the receiver echoes it in the FILE_DONE frame.
            val transferId = Random.nextLong()
            val transfer = OutgoingTransfer(addressName)
            outgoing[transferId] = transfer
            // Ceiling division: 150000 bytes of ciphertext give (150000 + 65535) / 65536 = 3
            // chunks, the last carrying 18928 bytes.
            val total = (ciphertext.size + CHUNK_SIZE - 1) / CHUNK_SIZE
            val started = System.currentTimeMillis()
            log("Sending $fileName to $addressName — ${fileBytes.size}B plaintext, ${ciphertext.size}B encrypted, $total chunks.")
            // The finally removes the entry even if sending throws or the coroutine is cancelled,
            // so a late ack finds nothing and isActive stops counting this transfer.
            val confirmed = try {
                val fed = sendChunks(addressName, transferId, ciphertext, total)
                // Short-circuits: the ack is only awaited after every chunk was handed to the
                // transport.
                fed && awaitDone(addressName, transfer)
            } finally {
                outgoing.remove(transferId)
            }
            val elapsed = System.currentTimeMillis() - started
            if (confirmed) log("Send complete: $fileName — $total chunks confirmed in ${elapsed}ms.")
            else log("Send FAILED: $fileName — connection lost or no confirmation (after ${elapsed}ms).")
            onResult(confirmed)
        }
    }

    /**
     * Returns false when the channel closes, the buffer stays above the limit for over
     * STALL_TIMEOUT_MS, or a send is rejected; true only after all total chunks were queued.
     */
    private suspend fun sendChunks(addressName: String, transferId: Long, ciphertext: ByteArray, total: Int): Boolean {
        for (i in 0 until total) {
            var waited = 0L
            // Backpressure: pauses while more than MAX_BUFFERED_BYTES are queued, polling every 20
            // ms; waited restarts for each chunk, so the 30 s limit applies per chunk, not to the
            // whole file.
            while (transport.bufferedAmount(addressName) > MAX_BUFFERED_BYTES) {
                if (!transport.isChannelOpen(addressName) || waited > STALL_TIMEOUT_MS) return false
                delay(BUFFER_POLL_MS); waited += BUFFER_POLL_MS
            }
            val offset = i * CHUNK_SIZE
            val len = minOf(CHUNK_SIZE, ciphertext.size - offset)
            // Layout is an 8-byte transfer id, 4-byte index and 4-byte total followed by the
            // payload, in ByteBuffer's default big-endian order, matching the parsing in
            // handleIncomingChunk.
            val buf = ByteBuffer.allocate(HEADER_SIZE + len)
                .putLong(transferId).putInt(i).putInt(total)
                .put(ciphertext, offset, len)
            if (!transport.send(addressName, Frame.FILE_CHUNK, buf.array())) return false
        }
        return true
    }

    /**
     * Succeeds once handleTransferDone completes transfer.done; fails if the channel closes or the
     * send buffer has stayed empty for over 30 s, and any queued data resets that counter so a
     * slow drain is not a stall.
     */
    private suspend fun awaitDone(addressName: String, transfer: OutgoingTransfer): Boolean {
        var stallWaited = 0L
        while (!transfer.done.isCompleted) {
            if (!transport.isChannelOpen(addressName)) return false
            stallWaited = if (transport.bufferedAmount(addressName) == 0L) stallWaited + BUFFER_POLL_MS else 0L
            if (stallWaited > STALL_TIMEOUT_MS) return false
            transport.markActive(addressName)
            delay(BUFFER_POLL_MS)
        }
        return true
    }

    fun handleIncomingChunk(addressName: String, bytes: ByteArray) {
        if (bytes.size < HEADER_SIZE) return
        val bb = ByteBuffer.wrap(bytes)
        val transferId = bb.long
        val chunkIndex = bb.int
        val totalChunks = bb.int
        // Header checks run before a chunk table of totalChunks slots is allocated, so a bogus
        // total or out-of-range index is dropped without allocating.
        if (totalChunks <= 0 || totalChunks > MAX_TOTAL_CHUNKS || chunkIndex !in 0 until totalChunks) return
        // Only the last chunk may be shorter, and none may exceed CHUNK_SIZE.
        if (bytes.size - HEADER_SIZE > CHUNK_SIZE) return
        val payload = ByteArray(bytes.size - HEADER_SIZE).also { bb.get(it) }

        // putIfAbsent settles a race between two first chunks: the loser uses the stored entry,
        // and only the instance actually stored gets a watcher.
        val transfer = incoming[transferId] ?: run {
            val created = IncomingTransfer(addressName, totalChunks)
            incoming.putIfAbsent(transferId, created) ?: created.also { watchIncoming(transferId, created) }
        }
        // A chunk whose id matches another peer's transfer, or whose total disagrees with the
        // first chunk's, is ignored.
        if (transfer.addressName != addressName || transfer.totalChunks != totalChunks) return
        transfer.lastChunkAt = System.currentTimeMillis()
        // Duplicates leave received unchanged, so a resent chunk cannot complete a transfer early.
        if (transfer.chunks[chunkIndex] == null) {
            transfer.chunks[chunkIndex] = payload
            transfer.received += 1
        }
        // The entry is removed before acknowledging, so a later duplicate with the same id starts
        // a fresh transfer instead of touching this one.
        if (transfer.received >= totalChunks) {
            incoming.remove(transferId)
            val doneBuf = ByteBuffer.allocate(8).putLong(transferId).array()
            // The ack goes out before decryption, so the sender's success means all chunks
            // arrived, not that the hash matched; a mismatch is reported separately by
            // sendIntegrityFailed.
            transport.send(addressName, Frame.FILE_DONE, doneBuf)
            // Every slot is non-null here because received counts distinct filled slots and has
            // reached totalChunks.
            val ciphertext = ByteArray(transfer.chunks.sumOf { ch -> ch!!.size }).also { buf ->
                var off = 0
                for (ch in transfer.chunks) { ch!!.copyInto(buf, off); off += ch.size }
            }
            val session = sessionFor(addressName)
            if (session == null) {
                log("Reassembled a file from $addressName but no session exists to decrypt it — dropping.")
                return
            }
            try {
                val plaintext = session.decrypt(ciphertext)
                val envelope = MessageEnvelopeCodec.decode(plaintext) as? MessageEnvelope.FileTransfer
                    ?: error("Reassembled ciphertext decoded to a non-file envelope")
                val computed = MessageDigest.getInstance("SHA-256").digest(envelope.bytes)
                    .joinToString("") { c -> "%02x".format(c) }
                val ok = computed == envelope.sha256
                log("Received ${envelope.fileName} from $addressName — ${envelope.bytes.size}B, " +
                    if (ok) "SHA-256 verified ✓" else "SHA-256 MISMATCH ✗ (integrity check failed)")
                if (!ok) sendIntegrityFailed(addressName, envelope.messageId)
                onFileReceived(addressName, envelope.messageId, envelope.fileName, envelope.mimeType, envelope.bytes, ok)
            } catch (e: Exception) {
                log("Decrypt/decode failed for a reassembled file from $addressName: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    /**
     * Frames shorter than 8 bytes are ignored; an id with no outgoing entry is a no-op, and
     * completing an already completed deferred has no effect.
     */
    fun handleTransferDone(bytes: ByteArray) {
        if (bytes.size < 8) return
        val transferId = ByteBuffer.wrap(bytes).long
        outgoing[transferId]?.done?.complete(Unit)
    }

    /**
     * Checks every 15 s and removes the entry once 60 s pass without a chunk; the loop ends when
     * the entry is gone or replaced, whether by completion or by this watcher.
     */
    private fun watchIncoming(transferId: Long, transfer: IncomingTransfer) {
        scope.launch {
            // Exits at once if the transfer already finished before the coroutine started.
            if (incoming[transferId] !== transfer) return@launch
            delay(INCOMING_SWEEP_INTERVAL_MS)
            while (true) {
                if (System.currentTimeMillis() - transfer.lastChunkAt > INCOMING_MAX_IDLE_MS) {
                    incoming.remove(transferId)
                    log("Dropped an unfinished incoming transfer — ${transfer.received}/${transfer.totalChunks} chunks, nothing new for 60s.")
                }
                if (incoming[transferId] !== transfer) break
                delay(INCOMING_SWEEP_INTERVAL_MS)
            }
        }
    }

    /**
     * Sends the notice INTEGRITY_FAILED_RESEND_ATTEMPTS times, 1 s apart, encrypting each copy
     * separately and ignoring send results; with no session nothing is sent.
     */
    private fun sendIntegrityFailed(addressName: String, messageId: String) {
        val session = sessionFor(addressName) ?: return
        scope.launch {
            repeat(INTEGRITY_FAILED_RESEND_ATTEMPTS) {
                transport.send(
                    addressName, Frame.DATA,
                    session.encrypt(MessageEnvelopeCodec.encode(MessageEnvelope.FileIntegrityFailed(messageId)))
                )
                delay(INTEGRITY_FAILED_RESEND_INTERVAL_MS)
            }
        }
    }

    private class OutgoingTransfer(val addressName: String) {
        val done = CompletableDeferred<Unit>()
    }

    private class IncomingTransfer(val addressName: String, val totalChunks: Int) {
        /**
         * One slot per chunk index; null means that chunk has not arrived yet.
         */
        val chunks = arrayOfNulls<ByteArray>(totalChunks)
        var received = 0
        /**
         * Volatile because it is written by the chunk handler and read by the watcher coroutine.
         */
        @Volatile var lastChunkAt = System.currentTimeMillis()
    }

    companion object {
        private const val CHUNK_SIZE = 65536
        private const val HEADER_SIZE = 8 + 4 + 4
        // A reassembled ciphertext is a single ByteArray, so it never spans more chunks than this.
        private const val MAX_TOTAL_CHUNKS = Int.MAX_VALUE / CHUNK_SIZE + 1
        private const val MAX_BUFFERED_BYTES = 1_048_576L
        private const val BUFFER_POLL_MS = 20L
        private const val STALL_TIMEOUT_MS = 30_000L
        private const val INCOMING_SWEEP_INTERVAL_MS = 15_000L
        /**
         * The drop message in watchIncoming states 60s literally, so it must change along with
         * this value.
         */
        private const val INCOMING_MAX_IDLE_MS = 60_000L
        private const val INTEGRITY_FAILED_RESEND_ATTEMPTS = 5
        private const val INTEGRITY_FAILED_RESEND_INTERVAL_MS = 1_000L
    }
}
