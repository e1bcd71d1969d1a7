/*
 * Records in the loaded container's identity repository that distributor onboarding has been
 * shown.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

internal suspend fun markDistributorOnboardingShown(loadedContainer: AppContainer) {
    loadedContainer.identityRepository.setDistributorOnboardingShown()
}
