/*
 * Forwards the read-receipt flag unchanged to the container's identity repository.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setSendReadReceipts(container: AppContainer, send: Boolean) {
    container.identityRepository.setSendReadReceipts(send)
}
