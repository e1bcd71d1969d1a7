/*
 * Saves a sent attachment copy through FileStorage, using the controller's context with the
 * message id, file name and bytes fixed at construction.
 */
package nl.jalnevia.app

import kotlinx.coroutines.CoroutineScope
import nl.jalnevia.app.data.FileStorage

/**
 * Lambdaen i `sendChatFile`: lagrer sendekopien av et vedlegg.
 */
private class SentFileCopySaver(
  private val controller: AppController,
  private val messageId: String,
  private val fileName: String,
  private val bytes: ByteArray,
) : suspend (CoroutineScope) -> String {
  /**
   * The scope is ignored, and the String result comes straight from FileStorage.
   */
  override suspend fun invoke(scope: CoroutineScope): String = FileStorage.saveSentFileCopy(
    context = controller.context,
    messageId = messageId,
    fileName = fileName,
    bytes = bytes,
  )
}
