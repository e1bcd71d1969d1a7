package nl.jalnevia.app

import kotlinx.coroutines.flow.first
import nl.jalnevia.app.crypto.PushRegistration

/**
 * Waits until the identity's push registration is present and DIFFERENT from [oldRegistration],
 * and returns that new [PushRegistration], so the caller can use exactly that value.
 */
internal suspend fun awaitRegistrationChange(
    controller: AppController,
    oldRegistration: PushRegistration?,
): PushRegistration? =
    controller.identityRepository.observePushRegistration()
        .first { it != null && it != oldRegistration }
