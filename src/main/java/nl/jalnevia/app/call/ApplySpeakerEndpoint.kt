/*
 * Asks Telecom to route the call's audio to the target endpoint, catching any exception the
 * request throws.
 */
package nl.jalnevia.app.call

import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat

internal suspend fun applySpeakerEndpoint(
    telecom: CallControlScope,
    target: CallEndpointCompat,
) {
    // A failed endpoint change is ignored.
    @Suppress("SwallowedException")
    runCatching { telecom.requestEndpointChange(target) }
}
