package nl.jalnevia.app

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

class ClipboardCopyAction(
    private val clipboard: Clipboard,
    private val text: String,
) {
    /**
     * Suspends because Clipboard.setClipEntry suspends; the clip label is always "JalneVia".
     */
    suspend operator fun invoke() {
        clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("JalneVia", text)))
    }
}
