package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.LAST_ANNOUNCED_PUSH_REGISTRATION

/** Remember the push registration that was last announced. */
internal fun MutablePreferences.setLastAnnouncedPushRegistration(value: String) {
    // Overwrites any earlier value; the string is stored unchanged.
    this[LAST_ANNOUNCED_PUSH_REGISTRATION] = value
}
