/*
 * Checks IdentityRepository against the DataStore it keeps for the whole test process. The tests
 * cover settings written through one instance and read back through a fresh one, the app-lock and
 * destruct PINs, wiping the identity, and the link sequence counter. The @Before wipe gives every
 * test a clean profile, since all instances read the same stored data.
 */
package nl.jalnevia.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdentityRepositoryTest {
    private val repo = IdentityRepository(ApplicationProvider.getApplicationContext())

    // The DataStore lives as long as the test process; each test starts from a wiped profile.
    @Before fun wipe() = runBlocking { repo.wipeProfile() }

    @Test fun settingsWrittenAreReadBackThroughTheFlows() = runBlocking {
        val retry = RetrySettings(2, RetryTimeUnit.HOURS, 10, RetryTimeUnit.MINUTES)
        repo.setDisplayName("Ann")
        repo.setShowThreadPreview(false)
        repo.setRetrySettings(retry)
        // A second instance over the same context shows that the values were stored, not just held
        // in the first instance.
        val again = IdentityRepository(ApplicationProvider.getApplicationContext())
        assertEquals("Ann", again.observeDisplayName().first())
        assertFalse(again.observeShowThreadPreview().first())
        assertEquals(retry, again.observeRetrySettings().first())
    }

    @Test fun appLockAndDestructCredentials() = runBlocking {
        assertTrue(repo.setAppLockCredential(SecretType.PIN, "1234"))
        assertTrue(repo.observeAppLockEnabled().first())
        assertTrue(repo.verifyAppLockCredential("1234"))
        assertFalse(repo.verifyAppLockCredential("4321"))
        // The destruct code must differ from the app-lock code.
        assertFalse(repo.setDestructCredential(SecretType.PIN, "1234"))
        assertTrue(repo.setDestructCredential(SecretType.PIN, "0000"))
        assertTrue(repo.verifyDestructCredential("0000"))
        // The app-lock PIN does not pass as the destruct code.
        assertFalse(repo.verifyDestructCredential("1234"))
    }

    @Test fun wipeForgetsTheIdentity() = runBlocking {
        val before = repo.loadOrCreate().addressName
        // A second loadOrCreate returns the stored identity instead of making another one.
        assertEquals(before, repo.loadOrCreate().addressName)
        repo.wipeProfile()
        // After a wipe, loadOrCreate makes a new identity instead of returning the old one.
        assertNotEquals(before, repo.loadOrCreate().addressName)
    }

    @Test fun linkSequenceStartsAfterTheSnapshotNumber() = runBlocking {
        // From a wiped profile, the counter hands out 1 and then rises by one on each call.
        assertEquals(1L, repo.nextLinkSeq())
        assertEquals(2L, repo.nextLinkSeq())
    }
}
