package nl.jalnevia.app

class ResendFileFunction(private val controller: AppController) {
    /**
     * Only the file name is passed; no recipient or bytes here.
     */
    operator fun invoke(fileName: String) = controller.resendFile(fileName)
}
