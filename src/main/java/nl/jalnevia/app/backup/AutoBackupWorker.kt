/*
 * Runs the automatic backup as WorkManager background work, giving it the application context and
 * a new identity repository, then reports the work as done.
 */
package nl.jalnevia.app.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import nl.jalnevia.app.data.IdentityRepository

/**
 * Runs the automatic backup in the background through WorkManager.
 */
class AutoBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val appContext = applicationContext
        AutoBackup.run(appContext, IdentityRepository(appContext))

        // Success is reported once run returns; any exception from run is not caught here.
        return Result.success()
    }
}
