package nl.jalnevia.app.link

/**
 * Waits for the welcome of an active link and returns whether it was accepted.
 */
internal suspend fun awaitWelcome(active: LinkManager.Active) = active.welcome.await()
