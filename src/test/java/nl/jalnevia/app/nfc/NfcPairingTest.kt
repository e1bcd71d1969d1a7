/*
 * Runs NFC pairing with the reader wired straight to the card: the TappedCard shadow replaces
 * IsoDep.transceive, so each APDU the reader sends is answered by processCommandApdu of the
 * service held in `card`. The tests swap 450- and 250-byte codes within a session, expect null
 * from the reader when no session runs, and check that transfer codes are told apart from plain
 * pairing codes.
 */
package nl.jalnevia.app.nfc

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import nl.jalnevia.app.crypto.IdentityManager
import nl.jalnevia.app.crypto.PairingCodec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NfcPairingTest.TappedCard::class])
class NfcPairingTest {
    /** The reader's IsoDep talks straight to the other phone's card service. */
    @Implements(IsoDep::class)
    class TappedCard : ShadowIsoDep() {
        @Implementation
        public override fun transceive(data: ByteArray): ByteArray = card!!.processCommandApdu(data, null)
    }

    /**
     * Robolectric creates the shadow itself, so it can reach the service only through this shared
     * field; each test sets it first, or transceive throws on `card!!`.
     */
    companion object { var card: NfcPairingService? = null }

    /**
     * A mock tag with a single tech entry, each entry getting its own empty extras Bundle.
     */
    private val isoDepTag = Tag.createMockTag(byteArrayOf(1), intArrayOf(3 /* ISO_DEP */), arrayOf(Bundle()), 0L)

    @Test fun readerAndCardSwapMultiChunkCodes() {
        card = Robolectric.buildService(NfcPairingService::class.java).create().get()
        // Byte i of the card code is i as a byte and of the reader code 7i as a byte (index 40
        // gives 280, kept as 24), so a reordered or truncated chunk changes the bytes.
        val cardCode = ByteArray(450) { it.toByte() }
        val readerCode = ByteArray(250) { (it * 7).toByte() }
        // Starting the session gives the card service the code it answers with; the reader's code
        // is expected in peerCode.
        NfcPairingSession.start(cardCode)
        assertArrayEquals(cardCode, NfcPairingProtocol.exchangeAsReader(isoDepTag, readerCode))
        assertArrayEquals(readerCode, NfcPairingSession.peerCode.value)
    }

    @Test fun cardOutsideASessionIsNotFound() {
        card = Robolectric.buildService(NfcPairingService::class.java).create().get()
        // With the session stopped, the reader's exchange is expected to return null.
        NfcPairingSession.stop()
        assertNull(NfcPairingProtocol.exchangeAsReader(isoDepTag, byteArrayOf(1, 2)))
    }

    @Test fun transferFramesAreToldApartFromPairingCodes() {
        val pairing = PairingCodec.encodeIdentityForNfc(IdentityManager.createNew(), null)
        assertNull(TransferCode.decode(pairing))
        val decoded = TransferCode.decode(TransferCode.encode(TransferCode.Role.SEND, pairing))!!
        assertEquals(TransferCode.Role.SEND, decoded.role)
        assertArrayEquals(pairing, decoded.pairingCode)
    }
}
