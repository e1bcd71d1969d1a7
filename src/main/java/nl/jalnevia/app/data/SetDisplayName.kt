package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys.DISPLAY_NAME

/** Set the optional friendly name; blank or null clears it. */
internal fun MutablePreferences.setDisplayName(displayName: String?) {
    // Whitespace-only names count as blank, so "  " removes the key.
    if (displayName.isNullOrBlank()) remove(DISPLAY_NAME) else this[DISPLAY_NAME] = displayName
}
