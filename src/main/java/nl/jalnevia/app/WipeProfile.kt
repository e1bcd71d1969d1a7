package nl.jalnevia.app

import android.content.Context

/**
 * Debug: wipe the profile through [nl.jalnevia.app.backup.ProfileWipe] and restart.
 */
suspend fun wipeProfile(context: Context, controller: AppController) {
    // Only the controller's debug identity repository is handed over to the wipe.
    nl.jalnevia.app.backup.ProfileWipe.wipeAndRestart(context, controller.debugIdentityRepository)
}
