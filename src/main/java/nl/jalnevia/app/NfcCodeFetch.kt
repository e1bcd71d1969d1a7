/*
 * Suspends and returns the result of controller.myNfcCode(), with the type inferred from it.
 */
package nl.jalnevia.app

class NfcCodeFetch(private val controller: AppController) {
    suspend operator fun invoke() = controller.myNfcCode()
}
