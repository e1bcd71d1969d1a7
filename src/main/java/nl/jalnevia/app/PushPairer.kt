/*
 * Pairs a name with an optional push registration so both travel together as one value.
 */
package nl.jalnevia.app

import nl.jalnevia.app.crypto.PushRegistration

class PushPairer {
    suspend operator fun invoke(
        name: String,
        registration: PushRegistration?,
    ): Pair<String, PushRegistration?> = name to registration
}
