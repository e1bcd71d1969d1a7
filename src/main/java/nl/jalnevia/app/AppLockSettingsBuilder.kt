/*
 * Combines the grouped lock values with the screenshot, secret and dummy options into one
 * AppLockSession.Settings, taking auto-lock, timeout and lock-on-leave from the triple in that
 * order.
 */
package nl.jalnevia.app

import nl.jalnevia.app.data.AppLockSession
import nl.jalnevia.app.data.SecretType

class AppLockSettingsBuilder {
    suspend operator fun invoke(
        triple: Triple<Boolean, Int, Boolean>,
        screenshotsBlocked: Boolean,
        secretType: SecretType,
        dummyEnabled: Boolean,
    ): AppLockSession.Settings {
        val (autoLock, timeout, lockOnLeave) = triple
        // Arguments are passed by position, so their order must match the Settings constructor.
        return AppLockSession.Settings(
            autoLock,
            timeout,
            lockOnLeave,
            screenshotsBlocked,
            secretType,
            dummyEnabled,
        )
    }
}
