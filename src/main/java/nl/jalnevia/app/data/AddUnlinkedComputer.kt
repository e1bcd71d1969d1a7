package nl.jalnevia.app.data

import androidx.datastore.preferences.core.MutablePreferences

// Keeps entries ("address|timestamp") younger than a year, drops the old one for this address, then adds it anew.
internal fun addUnlinkedComputer(prefs: MutablePreferences, address: String, now: Long) {
    // An unreadable timestamp counts as zero, so that entry is treated as older than a year and
    // dropped.
    val kept = prefs[IdentityRepository.Keys.UNLINKED_COMPUTERS].orEmpty()
        .filter { it.substringAfter('|').toLongOrNull().let { at -> now - (at ?: 0L) < 365L * 86_400_000L } && it.substringBefore('|') != address }
    prefs[IdentityRepository.Keys.UNLINKED_COMPUTERS] = kept.toSet() + "$address|$now"
}
