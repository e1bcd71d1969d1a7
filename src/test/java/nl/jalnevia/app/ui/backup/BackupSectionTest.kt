/*
 * Drives the restore dialog of BackupSection: a backup encrypted with PIN 123456 is written to the
 * cache, a fake activity result registry hands that file to any launch, and the wrong PIN is
 * entered. The test passes only if the error appears without any notice and the PIN prompt is
 * still shown for another try.
 */
package nl.jalnevia.app.ui.backup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.backup.BackupCrypto
import nl.jalnevia.app.backup.BackupManager
import nl.jalnevia.app.backup.ProfileSnapshot
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.SecretType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupSectionTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Counts all matching nodes rather than asking for one, so a missing or repeated text gives
     * false or true instead of throwing.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun wrongPinKeepsThePickedFileForAnotherTry() {
        val repo = IdentityRepository(context)
        val file = File(context.cacheDir, "test.dwbackup")
        runBlocking {
            repo.loadOrCreate()
            // The profile is loaded or created first so the snapshot has an identity to encrypt.
            file.writeBytes(BackupCrypto.encrypt(ProfileSnapshot.create(context, repo), SecretType.PIN, "123456"))
        }
        // The document picker answers with that file.
        val picker = object : ActivityResultRegistryOwner {
            // Every launch, whatever its contract or input, is answered at once with RESULT_OK and
            // the file's URI.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
            }
        }
        val notices = mutableListOf<String>()
        compose.setContent {
            // Provided through the composition local, this owner's registry receives the launches
            // made inside BackupSection.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                // The second argument records each notice; an empty list at the end means none was
                // posted.
                Column { BackupSection(BackupManager(context, repo), { notices += it }, {}) }
            }
        }
        compose.onNodeWithText("Restore from backup file").performClick()
        compose.waitUntil(5_000) { shows("Enter the backup's PIN") }
        // 654321 is not the PIN the file was encrypted with.
        compose.onNodeWithText("PIN").performTextInput("654321")
        compose.onNodeWithText("Decrypt").performClick()
        // Waits for the error text or for any notice, so a restore that reports something instead
        // ends the wait and fails the next check.
        compose.waitUntil(5_000) { shows("Wrong PIN/password, or the file is damaged") || notices.isNotEmpty() }
        assertEquals(emptyList<String>(), notices)
        compose.onNodeWithText("Enter the backup's PIN").assertExists()
    }
}
