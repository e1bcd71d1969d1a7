/*
 * Sets a flag in these preferences; this function only ever writes true.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.DISTRIBUTOR_ONBOARDING_SHOWN

/** Mark the distributor-setup hint as shown. */
internal fun MutablePreferences.setDistributorOnboardingShown() {
    // Repeat calls change nothing.
    this[DISTRIBUTOR_ONBOARDING_SHOWN] = true
}
