package nl.jalnevia.app.backup

import android.app.NotificationManager
import android.content.Context
import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import nl.jalnevia.app.AppControllerHolder
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.notifications.NotificationHelper

/**
 * Wipes the user's profile and all local state, then restarts the app.
 */
object ProfileWipe {

    /**
     * Stops the running controller and auto backup, clears the database, the app-owned file
     * caches and the stored profile, cancels all notifications and finally restarts the app.
     */
    suspend fun wipeAndRestart(
        context: Context,
        identityRepository: IdentityRepository,
        /**
         * True for the destructive variant: the auto backup is deleted instead of only stopped,
         * and after the profile wipe the destruct credential is cleared and onboarding is marked
         * complete.
         */
        destruct: Boolean = false,
    ) {
        // Every step runs uncancellable: once a wipe is started it completes even if the
        // caller's scope is cancelled mid-flow.
        withContext(NonCancellable) {
            // Stop the live controller before touching anything.
            AppControllerHolder.haltIfRunning()

            if (destruct) {
                AutoBackup.deleteAllAndStop(context, identityRepository)
            } else {
                AutoBackup.stop(context, identityRepository)
            }

            // NonCancellable stays in the context here, so the IO work is not cancelled either.
            withContext(Dispatchers.IO) {
                val database = DatabaseHolder.get(context)

                // Remove the per-contact notification channels while the contact table is still
                // populated, so no chat names remain behind in system settings.
                database.contactDao().getAll().forEach { contact ->
                    NotificationHelper.deleteContactChannel(context, contact.addressName)
                }

                // All five table clears commit as one transaction, so if any of them throws, none
                // of them are applied.
                database.withTransaction {
                    // Outbox: pending sends.
                    database.pendingOutgoingDao().deleteAll()
                    // Messages.
                    database.messageDao().deleteAll()
                    // Contacts.
                    database.contactDao().deleteAll()
                    // Groups.
                    database.groupDao().wipeAll()
                    // Link baselines.
                    database.linkDao().resetTo(emptyList())
                }
                // App-owned caches outside Room: sent files and profile pictures.
                File(context.filesDir, "sent_files").deleteRecursively()
                File(context.filesDir, "profile_pictures").deleteRecursively()

                // The profile is wiped only after the database and file caches are cleared, so an
                // exception in an earlier step leaves it in place.
                identityRepository.wipeProfile()

                // These run after wipeProfile has returned, so the destruct flow's final
                // credential and onboarding state are written last.
                if (destruct) {
                    identityRepository.clearDestructCredential()
                    identityRepository.setOnboardingComplete()
                }

                // Clear all notifications of this package.
                context.getSystemService(NotificationManager::class.java).cancelAll()
            }

            // This runs outside the IO block, on the caller's dispatcher, once every wipe step has
            // finished.
            restartApp(context)
        }
    }
}
