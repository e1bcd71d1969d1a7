package nl.jalnevia.app.call

import androidx.core.telecom.CallControlScope

/**
 * Asks Telecom to make the call active ([CallControlScope.setActive]), ignoring any failure.
 */
internal suspend fun activateCallControl(scope: CallControlScope) {
    // If activation is refused, the call still carries on and the result is discarded.
    runCatching { scope.setActive() }
}
