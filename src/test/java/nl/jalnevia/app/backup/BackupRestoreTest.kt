/*
 * Round-trips a profile through an encrypted backup. The test first builds a profile with a
 * display name, one contact and one message, then snapshots it and encrypts it with a PIN. It then
 * wipes the profile, contacts and messages as a fresh phone would have them, and restores from the
 * file. A wrong PIN must raise WrongSecretException. The right PIN must yield a snapshot whose
 * address and contact count match, and restore must bring back every piece.
 */
package nl.jalnevia.app.backup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.IdentityRepository
import nl.jalnevia.app.data.SecretType
import nl.jalnevia.app.data.db.ContactEntity
import nl.jalnevia.app.data.db.MessageEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = IdentityRepository(context)

    @Test fun backupOpensWithItsPinOnlyAndRestoresTheProfile() = runBlocking {
        repo.wipeProfile()
        // The database holder is shared across the process, so the contact table is emptied first;
        // otherwise the contact count of 1 checked below could be off.
        val db = DatabaseHolder.get(context)
        db.contactDao().deleteAll()
        val address = repo.loadOrCreate().addressName
        repo.setDisplayName("Ann")
        db.contactDao().upsert(ContactEntity(addressName = "peer", identityKeyBytes = byteArrayOf(5), displayName = "Peer", createdAt = 1L))
        db.messageDao().insert(MessageEntity(messageId = "m1", contactAddressName = "peer", text = "hoi", timestamp = 2L, outgoing = true))

        // secretType is given only the encrypted bytes and still reports which kind of secret
        // sealed them.
        val file = BackupCrypto.encrypt(ProfileSnapshot.create(context, repo), SecretType.PIN, "1234")
        assertEquals(SecretType.PIN, BackupCrypto.secretType(file))
        assertThrows(BackupCrypto.WrongSecretException::class.java) { BackupCrypto.decrypt(file, "9999") }

        // A fresh phone: no profile, no contacts.
        repo.wipeProfile()
        db.messageDao().deleteAll()
        db.contactDao().deleteAll()
        // read yields the parsed snapshot, whose address and contact count are checked before
        // restore applies it.
        val parsed = ProfileSnapshot.read(BackupCrypto.decrypt(file, "1234"), repo)
        assertEquals(address, parsed.addressName)
        assertEquals(1, parsed.contactCount)
        ProfileSnapshot.restore(context, repo, parsed)

        // Since wipeProfile had cleared the identity, loadOrCreate must now hand back the restored
        // address rather than create a new one.
        assertEquals(address, repo.loadOrCreate().addressName)
        assertEquals("Ann", repo.observeDisplayName().first())
        assertEquals("Peer", db.contactDao().getByAddressName("peer")?.displayName)
        assertEquals("hoi", db.messageDao().getByMessageId("m1")?.text)
    }
}
