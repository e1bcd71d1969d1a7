package nl.jalnevia.app

class ResendFileAction(private val controller: AppController) {
    /**
     * Only the original message id is passed; no name or bytes here.
     */
    operator fun invoke(originalMessageId: String) = controller.resendFile(originalMessageId)
}
