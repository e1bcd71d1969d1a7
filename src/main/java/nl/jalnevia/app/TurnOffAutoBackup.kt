package nl.jalnevia.app

/**
 * Suspends until the backups component has turned auto backup off.
 */
private suspend fun turnOffAutoBackup(controller: AppController) {
    controller.backups.turnOffAutoBackup()
}
