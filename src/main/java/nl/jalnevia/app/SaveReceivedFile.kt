/*
 * Stores an incoming file's bytes on the IO dispatcher, records it as an incoming file message for
 * its sender, then notifies unless that sender's thread is the visible one. Any exception is
 * logged and swallowed, so the caller never sees a failure.
 */
package nl.jalnevia.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.FileStorage
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.data.db.contactLabel
import nl.jalnevia.app.notifications.NotificationHelper

/**
 * Saves a received file to storage and records it against its sender. If the sender's
 * thread is not visible, a notification is shown.
 */
internal suspend fun AppController.saveReceivedFile(
    addressName: String,
    messageId: String,
    fileName: String,
    mimeType: String,
    bytes: ByteArray,
) {
    // A failure at any step skips the later ones, so a failed save records nothing and shows no
    // notification.
    try {
        val localPath = withContext(Dispatchers.IO) {
            FileStorage.saveReceivedFile(context, fileName, mimeType, bytes)
        }
        // The recorded size is the received array length, so 2048 bytes are recorded as 2048L. The
        // timestamp is the time of receipt.
        messageRepository.recordFile(
            contactAddressName = addressName,
            messageId = messageId,
            timestamp = System.currentTimeMillis(),
            outgoing = false,
            fileName = fileName,
            mimeType = mimeType,
            fileSizeBytes = bytes.size.toLong(),
            localPath = localPath,
            status = FileMessageStatus.SENT,
        )
        if (visibleContactAddressName != addressName) {
            // An unknown sender passes a null display name to contactLabel.
            val label = contactLabel(
                contactsCache.firstOrNull { it.addressName == addressName }?.displayName,
            )
            // The preview setting is read fresh for each file, as the first value its flow emits.
            NotificationHelper.notifyMessage(
                context = context,
                addressName = addressName,
                displayName = label,
                text = "📎 $fileName",
                showPreview = identityRepository.observeShowThreadPreview().first(),
            )
        }
    } catch (error: Exception) {
        Log.e("JalneViaCrypto", "Failed to save/record received file $fileName from $addressName", error)
    }
}
