/*
 * Forwards whether answering calls requires the app lock to the identity repository, unchanged.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setAppLockRequiredToAnswerCalls(container: AppContainer, required: Boolean) {
    container.identityRepository.setAppLockRequiredToAnswerCalls(required)
}
