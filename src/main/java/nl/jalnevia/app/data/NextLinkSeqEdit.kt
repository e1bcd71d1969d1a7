/*
 * Preferences edit that increments the stored link sequence and passes the new value back through
 * the shared LongRef.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal class NextLinkSeqEdit(private val next: Ref.LongRef) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A missing key counts as 0, so the first call stores 1.
        val stored:Long   = preferences[IdentityRepository.Keys.LINK_SEQ] ?: 0
        next.element = stored + 1
        preferences[IdentityRepository.Keys.LINK_SEQ] = next.element
    }
}
