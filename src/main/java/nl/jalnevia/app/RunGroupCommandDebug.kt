package nl.jalnevia.app

/**
 * Debug: run a group command through [MainActivity.runGroupCommand]; a missing
 * argument is passed as an empty string.
 */
suspend fun runGroupCommandDebug(activity: MainActivity, controller: AppController, arg: String?) {
    // A null argument becomes an empty string, so the command always gets text.
    activity.runGroupCommand(controller, arg ?: "")
}
