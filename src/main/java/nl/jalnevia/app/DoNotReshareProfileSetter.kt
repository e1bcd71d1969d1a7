package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

/** Stores the "do not reshare profile" preference through the container's identity repository. */
suspend fun setDoNotReshareProfile(
    container: AppContainer,
    enabled: Boolean,
) = container.identityRepository.setDoNotReshareProfile(enabled)
