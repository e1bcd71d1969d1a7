package nl.jalnevia.app

import android.text.format.DateUtils
import kotlinx.coroutines.flow.first

/**
 * Debug: move the recorded time of the last auto backup [hours] into the past.
 * Does nothing if no auto backup has been recorded yet.
 */
suspend fun recordAutoBackupAge(controller: AppController, hours: Long) {
    val repository = controller.debugIdentityRepository
    val last = repository.observeAutoBackup().first().lastAt
    if (last != null) {
        // Example: hours = 3 subtracts 3 × 3,600,000 = 10,800,000 ms; negative hours move it
        // later.
        repository.recordAutoBackup(last - hours * DateUtils.HOUR_IN_MILLIS)
    }
}
