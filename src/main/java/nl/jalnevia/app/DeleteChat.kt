package nl.jalnevia.app

/**
 * Delete a conversation: its messages and its pending outgoing items.
 */
internal suspend fun AppController.deleteChat(contact: String) {
    // Messages are deleted first. If this throws, the pending outgoing items are left in place.
    messageRepository.deleteForContact(contact)
    pendingOutgoingRepository.deleteForContact(contact)
}
