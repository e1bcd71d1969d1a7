/*
 * Runs the NFC join callback on a peer code; a null result clears the joining flag, and any other
 * result leaves it unchanged.
 */
package nl.jalnevia.app.ui.groups

import androidx.compose.runtime.MutableState

internal class JoinByNfcHandler(
    private val onNfcGroupCode: suspend (ByteArray) -> String?,
    private val joiningByNfc: MutableState<Boolean>,
) {
    suspend operator fun invoke(peerCode: ByteArray): String? {
        val result = onNfcGroupCode(peerCode)
        if (result == null) joiningByNfc.value = false
        return result
    }
}
