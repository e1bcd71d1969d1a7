/*
 * Forwards a file's name, MIME type and bytes to controller.sendFile and returns its result.
 */
package nl.jalnevia.app

class SendFileAction(private val controller: AppController) {
    operator fun invoke(fileName: String, mimeType: String, bytes: ByteArray) =
        controller.sendFile(fileName, mimeType, bytes)
}
