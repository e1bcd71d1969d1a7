/*
 * Makes the same controller.myNfcCode() call as NfcCodeFetch and returns its result unchanged.
 */
package nl.jalnevia.app

class NfcCodeFetchOther(private val controller: AppController) {
    suspend operator fun invoke() = controller.myNfcCode()
}
