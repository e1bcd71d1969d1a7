package nl.jalnevia.app.backup

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.provider.DocumentsContract
import android.util.Log
import androidx.core.net.toUri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.SecretType

/**
 * Automatic encrypted backups to a user-chosen folder via the Storage Access Framework.
 *
 * A profile snapshot is encrypted with a key derived at setup and written as a file in the chosen
 * folder; older files are pruned by rotation.
 */
object AutoBackup {

    /**
     * These values are stored through the repository. problemText maps them to UI text, and any
     * unknown value falls to the generic failure text.
     */
    const val PROBLEM_BATTERY = "battery"
    const val PROBLEM_FOLDER = "folder"
    const val PROBLEM_FAILED = "failed"

    /** At or below this level (and not charging) automatic backups are postponed. */
    const val MIN_BATTERY_PERCENT = 20

    /** Overrides the system battery readout, so the 20% gate can be exercised in tests. */
    @Volatile
    var debugBatteryPercent: Int? = null

    enum class Outcome {
        DONE,
        NOT_DUE,
        OFF,
        BATTERY_LOW,
        FOLDER_UNAVAILABLE,
        FAILED
    }

    private const val WORK_NAME = "auto-backup"
    private const val TAG = "AutoBackup"
    /**
     * Rotation recognises backups only by this prefix and FILE_SUFFIX. Changing either would leave
     * existing files outside rotation.
     */
    private const val FILE_PREFIX = "jalnevia-auto-backup-"
    private const val FILE_SUFFIX = ".dwbackup"
    private const val PARTIAL_SUFFIX = ".partial"
    private const val CHECK_EVERY_HOURS = 1L
    private const val HOUR_MS = 3_600_000L
    private const val DAY_MS = 86_400_000L

    /** Matches our own backup filenames; group 1 is the sortable timestamp, group 2 an optional duplicate number. */
    private val FILE_NAME =
        Regex("^${Regex.escape(FILE_PREFIX)}(\\d{4}-\\d{2}-\\d{2}-\\d{6})(?: \\((\\d+)\\))?${Regex.escape(FILE_SUFFIX)}$")

    /** Serialises backups, rotation and turning off within the process. */
    private val mutex = Mutex()

    /**
     * Enable automatic backups: persist the URI grant, derive the key, configure, back up right
     * away and schedule the background work.
     */
    suspend fun setUp(
        context: Context,
        repository: IdentityRepository,
        folder: Uri,
        type: SecretType,
        secret: String,
    ): Outcome = withContext(NonCancellable) {
        // NonCancellable keeps the grant, the stored config and the schedule in step even if the
        // caller is cancelled partway.
        val resolver = context.contentResolver
        // Release the grant of a previous, different folder.
        repository.observeAutoBackup().first().folder?.let { current ->
            if (current != folder.toString()) releaseFolder(context, current)
        }
        // Inside setUp the old grant is released before this call. If this call fails, the
        // previous configuration stays stored, but its grant is already gone.
        resolver.takePersistableUriPermission(
            folder,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // Key derivation runs on the Default dispatcher, away from the caller's thread.
        val key = withContext(Dispatchers.Default) { BackupCrypto.deriveNewKey(type, secret) }
        repository.setAutoBackupConfig(folder.toString(), key)
        // A forced run skips the due check but not the battery gate, so the first backup can come
        // back as BATTERY_LOW.
        val outcome = run(context, repository, force = true)
        // Scheduling happens whatever the outcome was, so a failed first backup is retried by the
        // hourly check.
        schedule(context)
        outcome
    }

    /**
     * Point automatic backups at a different folder: persist the new grant, release the old one,
     * store the folder and write a fresh backup there.
     */
    suspend fun changeFolder(
        context: Context,
        repository: IdentityRepository,
        folder: Uri,
    ): Outcome = withContext(NonCancellable) {
        // The current folder is read before the new grant is taken, so it can still be released
        // afterwards.
        val current = repository.observeAutoBackup().first().folder
        context.contentResolver.takePersistableUriPermission(
            folder,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // The new grant is taken before the old one is released. If taking it throws, the old
        // folder keeps working.
        if (current != null && current != folder.toString()) releaseFolder(context, current)
        repository.setAutoBackupFolder(folder.toString())
        // Back up to the new folder right away.
        run(context, repository, force = true)
    }

    /** Disable automatic backups (stops the schedule, releases the folder grant and clears the configuration). */
    suspend fun turnOff(context: Context, repository: IdentityRepository) {
        // turnOff takes no lock because run calls it while already holding the mutex. The kotlinx
        // Mutex is not reentrant, so locking here would deadlock. Callers from outside run go
        // through stop or deleteAllAndStop.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        repository.observeAutoBackup().first().folder?.let { releaseFolder(context, it) }
        repository.clearAutoBackup()
    }

    /**
     * Delete every automatic backup from the configured folder and switch the feature off. The
     * whole flow runs inside the mutex, so no backup can be written between the deletion and
     * turning off.
     */
    suspend fun deleteAllAndStop(context: Context, repository: IdentityRepository) = mutex.withLock {
        // keep = 0 deletes every backup. A failure is only logged, and the feature is still turned
        // off.
        repository.observeAutoBackup().first().folder?.let { folder ->
            runCatching { rotate(context, folder.toUri(), keep = 0) }.exceptionOrNull()
                ?.let { Log.w(TAG, "Couldn't delete the automatic backups", it) }
        }
        turnOff(context, repository)
    }

    /** Turn automatic backups off inside the mutex, so it can't interleave with a running backup. */
    suspend fun stop(context: Context, repository: IdentityRepository) = mutex.withLock {
        turnOff(context, repository)
    }

    /** Register the background schedule again when automatic backups are configured. */
    suspend fun ensureScheduled(context: Context, repository: IdentityRepository) {
        // With KEEP this does not restart the timing of an existing schedule.
        if (repository.observeAutoBackup().first().configured) schedule(context)
    }

    /** The background check runs every hour; KEEP leaves an already scheduled check in place. */
    private fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<AutoBackupWorker>(CHECK_EVERY_HOURS, TimeUnit.HOURS).build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /**
     * Write a backup if due (or [force]) and prune the folder. Always safe to call: when not
     * configured it does nothing and the schedule turns off.
     */
    suspend fun run(context: Context, repository: IdentityRepository, force: Boolean = false): Outcome =
        mutex.withLock {
            // A superseded profile must not back up: switch the feature off instead.
            if (repository.observeSupersededAt().first() != null) {
                turnOff(context, repository)
                return@withLock Outcome.OFF
            }
            val config = repository.observeAutoBackup().first()
            val backupConfig = repository.autoBackupConfig()
            // A stored folder without a usable key or config is treated as off, and the schedule
            // is cancelled.
            if (!config.configured || backupConfig == null) {
                WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
                return@withLock Outcome.OFF
            }
            val now = System.currentTimeMillis()
            val last = config.lastAt
            // Up to an hour early still counts as due, since the check runs hourly. A forced
            // backup skips this check.
            if (!force && last != null && now >= last && now - last < config.intervalDays * DAY_MS - HOUR_MS) {
                return@withLock Outcome.NOT_DUE
            }
            // Postpone while the battery is low and not charging, forced backups included.
            if (batteryTooLow(context)) {
                // lastAt is left unchanged, so the next hourly check tries again.
                repository.setAutoBackupProblem(PROBLEM_BATTERY)
                Log.d(TAG, "Battery at $MIN_BATTERY_PERCENT% or lower and not charging — backup postponed")
                return@withLock Outcome.BATTERY_LOW
            }
            val (folder, key) = backupConfig
            try {
                withContext(Dispatchers.IO) {
                    val snapshot = ProfileSnapshot.create(context, repository)
                    val bytes = BackupCrypto.encrypt(snapshot, key)
                    write(context, folder.toUri(), now, bytes)
                    rotate(context, folder.toUri(), config.keep)
                    Log.d(TAG, "Backup written: ${bytes.size} B, keeping the last ${config.keep}")
                }
                // lastAt is recorded only after both the write and the rotation succeed. If the
                // rotation throws, the new file stays, but the run reports a problem and is
                // retried.
                repository.recordAutoBackup(now)
                Outcome.DONE
            } catch (error: Exception) {
                // A missing folder reads as SecurityException / FileNotFoundException / IllegalArgumentException
                // (bad URI) from the ContentResolver, or as our own IllegalStateException when the provider
                // answers with null.
                val unavailable = error is SecurityException ||
                    error is FileNotFoundException ||
                    error is IllegalArgumentException ||
                    (error is IllegalStateException && error.message == FOLDER_UNAVAILABLE_MESSAGE)
                Log.e(TAG, "Backup failed (folder unavailable: $unavailable)", error)
                repository.setAutoBackupProblem(if (unavailable) PROBLEM_FOLDER else PROBLEM_FAILED)
                if (unavailable) Outcome.FOLDER_UNAVAILABLE else Outcome.FAILED
            }
        }

    /** User-facing text for the UI, or null when everything is fine. */
    fun problemText(problem: String?): String? = when (problem) {
        // This branch also covers PROBLEM_FAILED.
        null -> null
        PROBLEM_BATTERY ->
            "Automatic backup postponed: battery at $MIN_BATTERY_PERCENT% or lower. It runs once the battery is above $MIN_BATTERY_PERCENT% or charging."
        PROBLEM_FOLDER ->
            "Automatic backup isn't working: the backup folder can't be reached " +
                "(removed SD card, or the folder was moved or deleted). Choose the folder again in Settings."
        else ->
            "Automatic backup failed. JalneVia tries again within the hour; if this stays, check the backup folder in Settings."
    }

    /** True when the battery sits at [MIN_BATTERY_PERCENT] or below and the phone is not charging. */
    private fun batteryTooLow(context: Context): Boolean {
        // The override skips the charging check as well.
        debugBatteryPercent?.let { return it <= MIN_BATTERY_PERCENT }
        val manager = context.getSystemService(BatteryManager::class.java) ?: return false
        if (manager.isCharging) return false
        val percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A negative value means the level can't be read: no postponement then.
        return percent in 0..MIN_BATTERY_PERCENT
    }

    /** Two-phase write: into a .partial file first, then rename. Leftover .partial files are cleared by rotation. */
    private fun write(context: Context, folder: Uri, now: Long, bytes: ByteArray) {
        val resolver = context.contentResolver
        val tree = DocumentsContract.buildDocumentUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
        // Locale.US keeps the digits ASCII, so FILE_NAME's \d matches and the text sort in rotate
        // holds. The time is formatted in the device's time zone.
        val base = FILE_PREFIX + SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US).format(Date(now)) + FILE_SUFFIX
        val partialUri = DocumentsContract.createDocument(
            resolver,
            tree,
            "application/octet-stream",
            base + PARTIAL_SUFFIX,
        ) ?: throw IllegalStateException(FOLDER_UNAVAILABLE_MESSAGE)
        try {
            // "wt" truncates any existing content before writing.
            resolver.openOutputStream(partialUri, "wt").use { stream ->
                stream ?: throw IllegalStateException(FOLDER_UNAVAILABLE_MESSAGE)
                stream.write(bytes)
            }
            // Both a null result and an exception are taken to mean that renaming is unsupported.
            val finalUri = runCatching {
                DocumentsContract.renameDocument(resolver, partialUri, base)
            }.getOrNull()
            if (finalUri != null) return // renamed in place
            // Some providers do not rename: write the target first, remove the partial last.
            val direct = DocumentsContract.createDocument(
                resolver,
                tree,
                "application/octet-stream",
                base,
            ) ?: throw IllegalStateException(FOLDER_UNAVAILABLE_MESSAGE)
            resolver.openOutputStream(direct, "wt").use { stream ->
                stream ?: throw IllegalStateException(FOLDER_UNAVAILABLE_MESSAGE)
                stream.write(bytes)
            }
            DocumentsContract.deleteDocument(resolver, partialUri)
        } catch (error: Exception) {
            // A half-written .partial would be cleared by rotation anyway; trying to delete it here is best-effort.
            runCatching { DocumentsContract.deleteDocument(resolver, partialUri) }
            throw error
        }
    }

    /**
     * Delete everything older than the newest [keep] files, newest-first by the timestamp in the
     * NAME, plus any leftover .partial files. Only our own name patterns are ever matched; foreign
     * files in the folder stay.
     */
    private fun rotate(context: Context, folder: Uri, keep: Int) {
        val resolver = context.contentResolver
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder, DocumentsContract.getTreeDocumentId(folder))
        val backups = ArrayList<Triple<String, Int, String>>() // (timestamp, dupNumber, docId)
        val partials = ArrayList<String>() // docIds of interrupted writes
        resolver.query(
            childrenUri,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null,
        ).use { cursor ->
            // null = the provider can't list the folder (e.g. a removed SD card): report it as
            // unreachable, not as an empty folder.
            if (cursor == null) throw IllegalStateException(FOLDER_UNAVAILABLE_MESSAGE)
            while (cursor.moveToNext()) {
                val docId = cursor.getString(0)
                // Rows without a display name are skipped.
                val name = cursor.getString(1) ?: continue
                val m = FILE_NAME.matchEntire(name)
                if (m != null) {
                    // A name without " (n)" gives an empty group 2, which becomes 0.
                    backups += Triple(m.groupValues[1], m.groupValues[2].toIntOrNull() ?: 0, docId)
                } else if (name.startsWith(FILE_PREFIX) && name.endsWith(FILE_SUFFIX + PARTIAL_SUFFIX)) {
                    partials += docId
                }
            }
        }
        // The timestamp string has fixed width and is zero-padded, so comparing it as text orders
        // it by time. Among equal timestamps " (2)" is newer than " (1)", which is newer than no
        // number (0). With keep = 0 every matching backup is deleted. Leftover .partial files are
        // always deleted.
        val prune = backups
            .sortedWith(compareByDescending<Triple<String, Int, String>> { it.first }.thenByDescending { it.second })
            .drop(keep)
            .map { it.third } + partials
        for (docId in prune) {
            runCatching {
                DocumentsContract.deleteDocument(resolver, DocumentsContract.buildDocumentUriUsingTree(folder, docId))
            }.onFailure { error -> Log.w(TAG, "Couldn't delete an old backup", error) }
        }
    }

    /** A human-friendly folder label for the UI. */
    fun folderLabel(context: Context, folder: String): String {
        val uri = folder.toUri()
        // A URI that is not a tree URI is shown as its raw string.
        val docId = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return folder
        if (uri.authority == "com.android.externalstorage.documents") {
            // For example, docId "primary:Documents/Backups" gives "Phone: Documents/Backups", and
            // "primary:" gives "Phone: /".
            val volume = docId.substringBefore(':')
            val path = docId.substringAfter(':', "").ifEmpty { "/" }
            val medium = if (volume == "primary") "Phone" else "SD card / USB"
            return "$medium: $path"
        }
        // Other providers: use the folder NAME, falling back to the document id only when no name
        // can be read — the id is an internal reference of the provider.
        val name = runCatching {
            context.contentResolver.query(
                DocumentsContract.buildDocumentUriUsingTree(uri, docId),
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { result -> if (result.moveToFirst()) result.getString(0) else null }
        }.getOrNull()
        return name ?: docId
    }

    /** Release the persisted grant for [folder]; errors are ignored. */
    private fun releaseFolder(context: Context, folder: String) {
        // Releasing a grant that isn't held may throw. The error is swallowed so that turning off
        // still completes.
        runCatching {
            context.contentResolver.releasePersistableUriPermission(
                folder.toUri(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
    }

    /**
     * This exact text marks "folder unreachable" for the catch in run. The comparison uses
     * equality, so the thrower and the check must share this constant.
     */
    private const val FOLDER_UNAVAILABLE_MESSAGE = "The backup folder can't be reached"
}
