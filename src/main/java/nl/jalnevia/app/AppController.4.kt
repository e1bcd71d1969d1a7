package nl.jalnevia.app

import android.util.Log
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.crypto.PairingIdentity
import nl.jalnevia.app.crypto.SessionManager
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.MessageRepository
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.transport.FileTransferManager

class AppController(
    private val identityRepository: IdentityRepository,
    private val messageRepository: MessageRepository,
    private val sessionManagers: Map<String, @JvmSuppressWildcards SessionManager>,
    private val fileTransferManager: FileTransferManager,
) {
    /**
     * With SupervisorJob, one failing send or quota check doesn't cancel the other coroutines on
     * this scope.
     */
    private val scope: kotlinx.coroutines.CoroutineScope =
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.IO)

    private var peerIdentity: PairingIdentity? = null

    fun sendFile(fileName: String, mimeType: String, bytes: ByteArray) {
        if (refuseWhileSuperseded()) return
        // Refresh the quota state in the background; the check below uses
        // whatever value is already known.
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure(
                "Can't send right now — your own ntfy registration is blocked " +
                    "until its daily limit resets."
            )
            return
        }
        scope.launch {
            // The setting is in megabytes and the multiplication is done in Long, so 25 MB gives
            // 26,214,400 bytes without Int overflow.
            val maxBytes = identityRepository.observeMaxFileSizeMb().first() * 1024L * 1024L
            if (bytes.size > maxBytes) {
                notifyFailure(
                    "That file is larger than the current ${maxBytes / (1024 * 1024)}MB limit — " +
                        "change it in Settings if you want to try anyway."
                )
                return@launch
            }
            // The id is chosen before saving, so the local copy and the message row are keyed by
            // the same value.
            val messageId = UUID.randomUUID().toString()
            val localPath = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                saveLocalCopy(messageId, fileName, bytes)
            }
            beginFileSend(
                messageId = messageId,
                fileName = fileName,
                mimeType = mimeType,
                fileSizeBytes = bytes.size.toLong(),
                localPath = localPath,
                fileBytes = bytes,
            )
        }
    }

    /**
     * Re-sends a previously sent file message (`originalMessageId`) under a
     * new message id, reading its bytes back from the local copy. Does
     * nothing when the message or its local copy is missing.
     */
    fun resendFile(originalMessageId: String) {
        if (refuseWhileSuperseded()) return
        scope.launch { selfCheckNtfyQuota() }
        if (isSelfNtfyBlockedNow()) {
            notifyFailure(
                "Can't retry right now — your own ntfy registration is blocked until " +
                    "its daily limit resets."
            )
            return
        }
        scope.launch {
            val failed = messageRepository.getByMessageId(originalMessageId)
            if (failed == null) {
                Log.w("JalneViaCrypto", "resendFile: original message $originalMessageId not found.")
                return@launch
            }
            val localPath = failed.localPath ?: return@launch // No local copy left: nothing to retry from.
            // If the local copy can't be read, the retry is dropped with only a log entry, and no
            // row is created.
            val bytes = try {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    File(localPath).readBytes()
                }
            } catch (e: Exception) {
                Log.e("JalneViaCrypto", "resendFile: couldn't re-read $localPath", e)
                return@launch
            }
            // A fresh id leaves the original failed row untouched, and the retry gets its own row.
            val newMessageId = UUID.randomUUID().toString()
            // Missing metadata falls back to a generic name and type, and to the size of the bytes
            // just read.
            beginFileSend(
                messageId = newMessageId,
                fileName = failed.fileName ?: "file",
                mimeType = failed.mimeType ?: "application/octet-stream",
                fileSizeBytes = failed.fileSizeBytes ?: bytes.size.toLong(),
                localPath = localPath,
                fileBytes = bytes,
            )
        }
    }

    private suspend fun beginFileSend(
        messageId: String,
        fileName: String,
        mimeType: String,
        fileSizeBytes: Long,
        localPath: String?,
        fileBytes: ByteArray,
        target: PairingIdentity? = peerIdentity,
    ) {
        // The target defaults to peerIdentity as read when this call starts. With no open chat it
        // is null, and the send stops before any message row is written.
        val peer = target ?: run {
            notifyFailure("No active chat — open a chat with someone first.")
            return
        }
        // The row is written as SENDING before the link check so that a failed reconnect has a row
        // to mark FAILED.
        messageRepository.recordFile(
            pairingId = peer.addressName,
            messageId = messageId,
            sentAtMillis = System.currentTimeMillis(),
            isOutgoing = true,
            fileName = fileName,
            mimeType = mimeType,
            fileSizeBytes = fileSizeBytes,
            localPath = localPath,
            status = FileMessageStatus.SENDING,
        )
        // Without a live session, reconnect via push before sending.
        if (sessionManagers[peer.addressName] == null || !isLinkAlive(peer.addressName)) {
            // A reconnect is attempted both when no SessionManager exists for this pairing and
            // when one exists but its link is down.
            Log.d(
                "JalneViaCrypto",
                "No live link to ${peer.addressName} — reconnecting via push before sending $fileName.",
            )
            resetConnection(peer.addressName)
            // A transfer can't start without a session, so mark the row
            // FAILED instead of leaving it at SENDING.
            if (!waitForReconnect(peer)) {
                Log.w(
                    "JalneViaCrypto",
                    "File send $messageId to ${peer.addressName}: couldn't establish a session — giving up.",
                )
                messageRepository.updateFileStatus(messageId, FileMessageStatus.FAILED)
                return
            }
        }

        fileTransferManager.sendFile(
            pairingId = peer.addressName,
            messageId = messageId,
            fileName = fileName,
            mimeType = mimeType,
            bytes = fileBytes,
            onResult = { delivered ->
                // The result is recorded in a coroutine on `scope`.
                scope.launch { onFileSendResult(messageId, delivered) }
            },
        )
    }
}
