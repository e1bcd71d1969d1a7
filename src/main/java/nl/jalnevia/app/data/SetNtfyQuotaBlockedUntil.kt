/*
 * Sets or clears the epoch-millisecond time stored under the ntfy quota block key.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import nl.jalnevia.app.data.IdentityRepository.Keys

internal class SetNtfyQuotaBlockedUntil(
    private val epochMillis: Long?,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        // Null removes the key entirely, so a later read finds no stored time at all.
        if (epochMillis == null) {
            preferences.remove(Keys.NTFY_QUOTA_BLOCKED_UNTIL)
        } else {
            preferences[Keys.NTFY_QUOTA_BLOCKED_UNTIL] = epochMillis
        }
    }
}
