/*
 * Records how a file send ended by setting that message's file status through the controller's
 * message repository.
 */
package nl.jalnevia.app

import kotlinx.coroutines.CoroutineScope
import nl.jalnevia.app.data.db.FileMessageStatus

class FileSendStatusUpdater(
    private val controller: AppController,
    private val messageId: String,
    private val success: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A true success flag stores SENT and a false one stores FAILED for the given message id.
        controller.messageRepository.updateFileStatus(
            messageId,
            if (success) FileMessageStatus.SENT else FileMessageStatus.FAILED,
        )
    }
}
