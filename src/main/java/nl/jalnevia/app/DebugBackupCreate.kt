package nl.jalnevia.app

import android.net.Uri
import android.util.Log
import java.io.File
import nl.jalnevia.app.data.SecretType

/** Debug command: writes a PIN-protected backup to the given path and logs the outcome, time and size. */
suspend fun debugBackupCreate(path: String, controller: AppController, pin: String) {
    val started = System.currentTimeMillis()
    // Write via Uri.fromFile(); any failure is only logged.
    val result = runCatching {
        controller.backups.writeBackup(Uri.fromFile(File(path)), SecretType.PIN, pin)
    }
    // The timing covers failed writes too, up to the point of the exception.
    val ms = System.currentTimeMillis() - started
    // File.length() gives 0 for a missing file, so a failed write can log 0 B.
    val size = File(path).length()
    Log.d("JalneViaCrypto", "Debug backup create: ${result.exceptionOrNull() ?: "OK"} in $ms ms, $size B")
}
