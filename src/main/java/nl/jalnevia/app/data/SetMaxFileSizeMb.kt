/*
 * Saves the maximum file size in megabytes as a preferences edit.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetMaxFileSizeMb(
    private val mb: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // Clamped so that an input of 0 or -5 is stored as 1.
        preferences[Keys.MAX_FILE_SIZE_MB] = mb.coerceAtLeast(1)
    }
}
