/*
 * Saves the display name first, so the onboarding-complete flag is set only after setDisplayName
 * returns.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun setNameAndCompleteOnboarding(loadedContainer: AppContainer, name: String) {
    loadedContainer.identityRepository.setDisplayName(name)
    loadedContainer.identityRepository.setOnboardingComplete()
}
