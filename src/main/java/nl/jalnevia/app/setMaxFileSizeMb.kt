package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

/** Persists the max file size in MB. */
suspend fun AppContainer.setMaxFileSizeMb(value: Int) {
    // Zero or negative values are not rejected here; the value is forwarded as given.
    identityRepository.setMaxFileSizeMb(value)
}
