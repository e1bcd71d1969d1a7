package nl.jalnevia.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.flow.first
import nl.jalnevia.app.backup.AutoBackup

/**
 * Debug: run an auto backup, passing whether the command was `autobackuprun`,
 * then log its outcome together with the current auto backup state.
 */
suspend fun runAutoBackupDebug(context: Context, controller: AppController, cmd: String) {
    // The third argument is true only for the exact command autobackuprun; any other command
    // passes false.
    val result = AutoBackup.run(
        context,
        controller.debugIdentityRepository,
        cmd == "autobackuprun",
    )
    // The state is read after the run returns, so the log reflects this run.
    val state = controller.debugIdentityRepository.observeAutoBackup().first()
    Log.d("JalneViaCrypto", "Debug auto backup: $result, $state")
}
