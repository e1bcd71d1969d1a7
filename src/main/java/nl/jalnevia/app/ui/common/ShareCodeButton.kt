package nl.jalnevia.app.ui.common

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.jalnevia.app.R
import nl.jalnevia.app.pairing.ShareCode
import nl.jalnevia.app.pairing.generateQrBitmap
import java.io.File

/** Side of the generated QR picture, in pixels. */
private const val PICTURE_SIZE_PX = 1024

/** Cache subdirectory the picture is written into. */
private const val SHARED_DIR = "shared-codes"

/**
 * "Share" button. A tap asks whether to share the QR picture together with
 * the jalnevia code, or the code as text only, and then opens the system
 * share chooser.
 */
@Composable
fun ShareCodeButton(
    qrContent: String,
    intro: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var askingHow by remember { mutableStateOf(false) }

    Button(onClick = { askingHow = true }, modifier = modifier) {
        // A null description is enough because the text label beside it already names the action.
        Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.share_action))
    }

    if (askingHow) {
        AlertDialog(
            onDismissRequest = { askingHow = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        askingHow = false
                        scope.launch {
                            // Off the main thread: renders and writes the picture.
                            val intent = withContext(Dispatchers.IO) {
                                pictureIntent(context, qrContent, intro)
                            }
                            // A null intent means the picture failed; no chooser opens, and the
                            // failure only appears in the log.
                            if (intent != null) startChooser(context, intent)
                        }
                    },
                ) { Text(stringResource(R.string.share_how_code_and_picture)) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        askingHow = false
                        val text = ShareCode.codeMessage(intro, qrContent)
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, text)
                        }
                        startChooser(context, intent)
                    },
                ) { Text(stringResource(R.string.share_how_code_only)) }
            },
            title = { Text(stringResource(R.string.share_how_title)) },
            text = { Text(stringResource(R.string.share_how_text)) },
        )
    }
}

/**
 * Builds the Intent carrying the QR picture (plus a caption as text), writing
 * the PNG to the cache directory first.
 *
 * Null when the bitmap can't be generated or written.
 */
private fun pictureIntent(context: Context, qrContent: String, intro: String): Intent? {
    val file = writeSharePicture(context, qrContent) ?: return null
    // The authority must match a FileProvider declared for this package, and the file must lie
    // under one of its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        file,
    )

    return Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, ShareCode.pictureCaption(intro))
        // ClipData carries the read grant through to the receiving app.
        clipData = ClipData.newRawUri(null, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}

/** Renders the QR and writes it into the FileProvider-backed cache directory
 *  so receiving apps can read the stream URI. Null when generation or
 *  writing fails. */
fun writeSharePicture(context: Context, qrContent: String): File? {
    // A null from the generator returns before try, so there is no bitmap for finally to recycle.
    val bitmap = generateQrBitmap(qrContent, PICTURE_SIZE_PX) ?: return null
    return try {
        // The mkdirs result is ignored. If the directory can't be made, outputStream throws and
        // the catch turns that into null.
        val dir = File(context.cacheDir, SHARED_DIR).apply { mkdirs() }
        // The name is fixed, so each share overwrites the previous picture. The cache only ever
        // holds the latest one.
        File(dir, "jalnevia-qr.png").also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    } catch (e: Exception) {
        Log.w("ShareCode", "Couldn't write the QR picture", e)
        null
    } finally {
        // Runs on success and on failure alike. The bitmap is recycled only after compress has
        // finished, and it is never returned, so nothing can touch it afterwards.
        bitmap.recycle()
    }
}

/**
 * Shows the system share chooser; outside an Activity it is started in a
 * new task.
 */
private fun startChooser(context: Context, intent: Intent) {
    // A null title lets the system use its default chooser heading.
    val chooser = Intent.createChooser(intent, null)
    // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws
    // AndroidRuntimeException.
    if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(chooser)
}
