/*
 * Marks updates as seen by suspending on controller.updates, so it must run inside a coroutine.
 */
package nl.jalnevia.app

internal suspend fun markUpdatesSeen(controller: AppController) {
    controller.updates.markSeen()
}
