/*
 * Turns off automatic backup by suspending on controller.backups within the caller's coroutine.
 */
package nl.jalnevia.app

internal suspend fun turnOffAutoBackup(controller: AppController) {
    controller.backups.turnOffAutoBackup()
}
