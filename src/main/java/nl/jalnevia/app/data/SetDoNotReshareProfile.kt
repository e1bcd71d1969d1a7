package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.DO_NOT_RESHARE_PROFILE

/** Mark (or unmark) that this identity's profile must not be re-shared. */
internal fun MutablePreferences.setDoNotReshareProfile(doNotReshare: Boolean) {
    // False is stored explicitly rather than removing the key.
    this[DO_NOT_RESHARE_PROFILE] = doNotReshare
}
