/*
 * Checks automatic backup into a folder picked through the Storage Access Framework, with
 * FolderDocumentsProvider standing in for that folder over a plain directory. The test seeds three
 * old backup files and one foreign file, sets the keep count to 2, runs AutoBackup.setUp, and then
 * lists the directory to see which files remain. It then checks that unique work named auto-backup
 * is queued and not finished. Finally it checks that AutoBackup.stop both clears the configured
 * flag and cancels that work.
 */
package nl.jalnevia.app.backup

import android.content.Context
import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.SecretType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoBackupTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = IdentityRepository(context)

    @Test fun writesIntoTheFolderKeepsTheNewestAndStopsCleanly() = runBlocking {
        // The test WorkManager has to be in place before setUp enqueues anything, so that both the
        // scheduling and the later getWorkInfosForUniqueWork queries run against it.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // The provider reads its directory from a static field, so that field is set before the
        // provider is registered and before any call can reach it.
        FolderDocumentsProvider.dir = File(context.filesDir, "picked").apply { mkdirs() }
        Robolectric.setupContentProvider(FolderDocumentsProvider::class.java, FolderDocumentsProvider.AUTHORITY)
        val old = listOf("2020-01-01-000000", "2020-01-02-000000", "2020-01-03-000000")
            .map { "jalnevia-auto-backup-$it.dwbackup" }
        old.forEach { File(FolderDocumentsProvider.dir, it).writeText("old") }
        File(FolderDocumentsProvider.dir, "notes.txt").writeText("not ours")
        repo.wipeProfile()
        repo.loadOrCreate()
        // With a keep count of 2 and three old files, only the newest old file and the new backup
        // should stay, so the first two old files go; notes.txt does not match the backup name
        // pattern and is left alone.
        repo.setAutoBackupKeep(2)

        // The tree URI points at the provider's root document, which FolderDocumentsProvider maps
        // to the directory itself.
        val folder = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, FolderDocumentsProvider.ROOT)
        assertEquals(AutoBackup.Outcome.DONE, AutoBackup.setUp(context, repo, folder, SecretType.PIN, "1234"))

        val names = FolderDocumentsProvider.dir.list()!!.sorted()
        assertEquals(3, names.size)
        assertTrue("notes.txt" in names && old[2] in names)
        // The one name that is neither an old backup nor notes.txt is the file that setUp just
        // wrote.
        val written = File(FolderDocumentsProvider.dir, names.first { it !in old && it != "notes.txt" })
        assertEquals(SecretType.PIN, BackupCrypto.secretType(written.readBytes()))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto-backup").get()
        // A state that is not finished means the work is still enqueued or running after setUp
        // returns.
        assertFalse(work.single().state.isFinished)

        AutoBackup.stop(context, repo)
        assertFalse(repo.observeAutoBackup().first().configured)
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto-backup").get().single().state)
    }
}
