package nl.jalnevia.app.backup

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import nl.jalnevia.app.AppControllerHolder
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.SecretType

/**
 * Writes encrypted backup files, reads and opens backup files, manages the
 * automatic backup (see [AutoBackup]), and restores a backup then restarts.
 */
class BackupManager(private val context: Context, private val identityRepository: IdentityRepository) {

    /** Name proposed for a new backup file. */
    fun suggestedFileName(): String {
        // Locale.US keeps the date in ASCII digits on any device locale, and year-month-day names
        // sort by date.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return "jalnevia-backup-$date.dwbackup"
    }

    /** Snapshot the profile, encrypt it, and write it to the chosen [uri]. */
    suspend fun writeBackup(uri: Uri, type: SecretType, secret: String) = withContext(Dispatchers.IO) {
        val snapshot = ProfileSnapshot.create(context, identityRepository)
        val bytes = BackupCrypto.encrypt(snapshot, type, secret)
        // Mode "wt" truncates the target, so a shorter backup written over an existing file leaves
        // none of the old bytes behind it.
        val stream = context.contentResolver.openOutputStream(uri, "wt")
            ?: error("Couldn't open the chosen file")
        stream.use { it.write(bytes) }
    }

    /** Read the whole file behind [uri]. */
    suspend fun readFile(uri: Uri): ByteArray = withContext(Dispatchers.IO) {
        val stream = context.contentResolver.openInputStream(uri)
            ?: error("Couldn't open the chosen file")
        stream.use { it.readBytes() }
    }

    /** The secret type a backup file was made with, read without a password. */
    @Throws(IOException::class, BackupCrypto.NotABackupException::class)
    fun secretType(file: ByteArray): SecretType = BackupCrypto.secretType(file)

    /**
     * Try [secret] against [file]: decrypt and parse the snapshot, without
     * touching the current data.
     */
    suspend fun open(file: ByteArray, secret: String): ProfileSnapshot.Parsed = withContext(Dispatchers.Default) {
        // Decrypting and parsing is CPU work and writes nothing, so a wrong secret fails here with
        // current data untouched.
        ProfileSnapshot.read(BackupCrypto.decrypt(file, secret), identityRepository)
    }

    /** Whether this phone holds any contacts or messages. */
    suspend fun hasProfileData(): Boolean = withContext(Dispatchers.IO) {
        val database = DatabaseHolder.get(context)
        // Either table being non-empty counts as profile data.
        database.contactDao().count() > 0 || database.messageDao().count() > 0
    }

    // --- Automatic backup settings (delegates to AutoBackup) ---

    fun observeAutoBackup(): Flow<IdentityRepository.AutoBackupState> = identityRepository.observeAutoBackup()

    suspend fun setUpAutoBackup(folder: Uri, type: SecretType, secret: String) =
        AutoBackup.setUp(context, identityRepository, folder, type, secret)

    suspend fun changeAutoBackupFolder(folder: Uri) = AutoBackup.changeFolder(context, identityRepository, folder)

    suspend fun turnOffAutoBackup() = AutoBackup.stop(context, identityRepository)

    suspend fun setAutoBackupIntervalDays(days: Int) = identityRepository.setAutoBackupIntervalDays(days)

    suspend fun setAutoBackupKeep(count: Int) = identityRepository.setAutoBackupKeep(count)

    /** A readable name for the auto-backup folder. */
    fun autoBackupFolderLabel(folder: String): String? = AutoBackup.folderLabel(context, folder)

    /**
     * Apply a parsed backup and restart the app. The running account is halted
     * first, then the snapshot is written on the IO dispatcher; all of it runs
     * NonCancellable.
     */
    suspend fun restoreAndRestart(parsed: ProfileSnapshot.Parsed) {
        // NonCancellable keeps a cancelled caller from stopping the work midway, so the halt, the
        // restore and the restart run through together instead of leaving a halted app with partly
        // written data.
        withContext(NonCancellable) {
            // The account is halted before the snapshot is written, so it isn't using the data
            // while it is replaced.
            AppControllerHolder.haltIfRunning()
            withContext(Dispatchers.IO) { ProfileSnapshot.restore(context, identityRepository, parsed) }
            restartApp(context)
        }
    }
}
