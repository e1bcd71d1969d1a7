/*
 * A file-private twin of markUpdatesSeen, delegating in the same way to controller.updates.
 */
package nl.jalnevia.app

private suspend fun markUpdatesSeen(controller: AppController) {
    controller.updates.markSeen()
}
