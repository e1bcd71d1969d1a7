/*
 * Stores the given time under SUPERSEDED_AT, a mark that startNewInstallEdit removes again.
 */
package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun supersededEdit(at: Long): suspend (MutablePreferences) -> Unit = { it[IdentityRepository.Keys.SUPERSEDED_AT] = at }
