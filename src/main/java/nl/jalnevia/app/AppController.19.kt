package nl.jalnevia.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.jalnevia.app.data.ContactRepository

class AppController internal constructor(
    private val contactRepository: ContactRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Returns before the write runs in scope, so the change is not yet stored on return.
     */
    fun renameContact(addressName: String, displayName: String) {
        scope.launch {
            // A blank or whitespace-only name is passed as null, not as an empty string.
            contactRepository.setDisplayName(addressName, displayName.ifBlank { null })
        }
    }

    fun renamePeer(displayName: String) {
        // With no peer address the rename is silently dropped.
        val name = peerAddressName ?: return
        renameContact(name, displayName)
    }

    fun confirmContact(addressName: String) {
        scope.launch { contactRepository.confirm(addressName) }
    }

    fun setContactBlocked(addressName: String, blocked: Boolean) {
        scope.launch {
            contactRepository.setBlocked(addressName, blocked)
            // A changed blocked state may leave a switch notice that nobody waits for any more.
            clearSwitchNoticeIfNobodyWaits()
        }
    }

    fun setContactFavorite(addressName: String, favorite: Boolean) {
        scope.launch { contactRepository.setFavorite(addressName, favorite) }
    }

}
