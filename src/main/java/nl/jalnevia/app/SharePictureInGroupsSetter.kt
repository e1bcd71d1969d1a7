package nl.jalnevia.app

import nl.jalnevia.app.data.AppContainer

/** Stores the "share picture in groups" preference through the container's identity repository. */
suspend fun setSharePictureInGroups(
    container: AppContainer,
    enabled: Boolean,
) = container.identityRepository.setSharePictureInGroups(enabled)
