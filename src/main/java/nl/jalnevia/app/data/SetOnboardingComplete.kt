/*
 * Marks onboarding as finished by setting its flag to true; this class never sets it back to
 * false.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetOnboardingComplete : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Keys.ONBOARDING_COMPLETE] = true
    }
}
