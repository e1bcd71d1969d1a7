package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

/** Stores the "show thread timestamp" preference through the container's identity repository. */
suspend fun setShowThreadTimestamp(
    container: AppContainer,
    show: Boolean,
) = container.identityRepository.setShowThreadTimestamp(show)
