/*
 * Saves or clears a push registration's endpoint, public key and auth value, treating the three
 * keys as one unit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.crypto.PushRegistration
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetPushRegistration(
    private val registration: PushRegistration?,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // A null registration removes all three keys, so no partial registration is left behind.
        if (registration == null) {
            preferences.remove(Keys.PUSH_ENDPOINT)
            preferences.remove(Keys.PUSH_PUBKEY)
            preferences.remove(Keys.PUSH_AUTH)
        } else {
            // All three fields are written in the same edit, replacing any earlier registration.
            preferences[Keys.PUSH_ENDPOINT] = registration.endpoint
            preferences[Keys.PUSH_PUBKEY] = registration.pubKey
            preferences[Keys.PUSH_AUTH] = registration.auth
        }
    }
}
