package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

/** Stores the "show thread pictures" preference through the container's identity repository. */
suspend fun setShowThreadPictures(
    container: AppContainer,
    show: Boolean,
) = container.identityRepository.setShowThreadPictures(show)
