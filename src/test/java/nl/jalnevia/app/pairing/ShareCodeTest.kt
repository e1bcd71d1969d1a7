/*
 * Checks that a QR payload holding each byte value 0 to 255 survives both ways of sharing:
 * embedded in a text message and read back by fromText, and drawn into a picture file then decoded
 * from its URI. GraphicsMode NATIVE gives the picture real pixels to decode.
 */
package nl.jalnevia.app.pairing

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import nl.jalnevia.app.ui.common.writeSharePicture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareCodeTest {
    // QR contents are binary, one byte a char: every byte value must survive.
    private val content = String(ByteArray(256) { it.toByte() }, Charsets.ISO_8859_1)

    @Test fun sharedCodeMessageGivesTheContentBack() {
        val message = ShareCode.codeMessage("Connect with Ann on JalneVia", content)
        assertEquals(content, ShareCode.fromText(message))
    }

    @Test fun sharedQrPictureIsReadBack() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The `!!` fails the test if no picture file was written.
        val picture = writeSharePicture(context, content)!!
        assertEquals(content, readQrFromPicture(context, Uri.fromFile(picture)))
    }
}
