package nl.jalnevia.app

import android.net.Uri
import android.util.Log
import java.io.File

/**
 * Debug command: reads and opens the backup at the given path with the PIN, logs what it contains
 * and whether existing profile data would be replaced, then hands it to the restore-and-restart
 * flow. Failures are logged.
 */
suspend fun debugBackupRestore(controller: AppController, path: String, pin: String) {
    try {
        val t0 = System.currentTimeMillis()
        // Reading the file and opening it with the PIN are both timed together.
        val bytes = controller.backups.readFile(Uri.fromFile(File(path)))
        val contents = controller.backups.open(bytes, pin)
        val ms = System.currentTimeMillis() - t0
        // Logged before restoring, because restoreAndRestart may not return to this point.
        Log.d("JalneViaCrypto",
            "Debug backup restore: ${contents.addressName}, ${contents.contactCount} contacts, " +
                "${contents.messageCount} messages, opened in $ms ms, " +
                "replaces data: ${controller.backups.hasProfileData()} — restoring + restarting")
        controller.backups.restoreAndRestart(contents)
    } catch (e: Exception) {
        Log.e("JalneViaCrypto", "Debug backup restore failed", e)
    }
}
