package nl.jalnevia.app.data

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import kotlin.io.use
import kotlin.io.writeBytes

/**
 * Saves received files to shared storage (Pictures/JalneVia for images,
 * Downloads/JalneVia otherwise) and keeps copies of sent files in app-internal storage.
 */
object FileStorage {

    /**
     * Persists a received file to shared storage and returns its content URI as a string.
     * Uses MediaStore on API 29+, the legacy public directories below that.
     */
    fun saveReceivedFile(
        context: Context,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): String {
        // RELATIVE_PATH and IS_PENDING exist only from API 29 (Q). Older devices write into the
        // public directory directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveViaMediaStore(context, fileName, mimeType, bytes)
        }
        return saveViaLegacyExternalStorage(context, fileName, mimeType, bytes)
    }

    private fun saveViaMediaStore(
        context: Context,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): String {
        val resolver = context.contentResolver
        val isImage = mimeType.startsWith("image/")
        val collection = if (isImage) {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Downloads.EXTERNAL_CONTENT_URI
        }
        val relativePath =
            (if (isImage) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS) + "/JalneVia"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // Hide the entry from other apps until the bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = checkNotNull(resolver.insert(collection, values)) {
            "MediaStore insert returned null for $fileName"
        }
        val stream = checkNotNull(resolver.openOutputStream(uri)) {
            "Couldn't open output stream for $uri"
        }
        stream.use { it.write(bytes) }
        // Clear the values so the update changes only IS_PENDING and leaves name and path alone.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return uri.toString()
    }

    @Suppress("DEPRECATION")
    private fun saveViaLegacyExternalStorage(
        context: Context,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): String {
        val type = if (mimeType.startsWith("image/")) {
            Environment.DIRECTORY_PICTURES
        } else {
            Environment.DIRECTORY_DOWNLOADS
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(type), "JalneVia").apply { mkdirs() }
        val outFile = fileInside(dir, fileName).apply { writeBytes(bytes) }
        // The scan makes the file visible to media apps. The null callback means completion is not
        // awaited.
        MediaScannerConnection.scanFile(context, arrayOf(outFile.absolutePath), arrayOf(mimeType), null)
        // This authority must match the FileProvider authority declared for the app, or
        // getUriForFile throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile).toString()
    }

    /**
     * Snapshot a sent-file copy so the sender's UI can preview their own attachment.
     * Stored under `files/sent_files/{messageId}_{fileName}`; returns the absolute path.
     */
    fun saveSentFileCopy(
        context: Context,
        messageId: String,
        fileName: String,
        bytes: ByteArray,
    ): String {
        val dir = File(context.filesDir, "sent_files").apply { mkdirs() }
        // The messageId prefix keeps same-named attachments from different messages apart, e.g.
        // "42_photo.jpg". The same id and name overwrite.
        val outFile = fileInside(dir, "${messageId}_$fileName").apply { writeBytes(bytes) }
        return outFile.absolutePath
    }

    /**
     * Canonical paths resolve ".." and symlinks, so "../x" is rejected. The separator suffix stops
     * a sibling such as "sent_files2" passing the prefix test, and rejects "." too.
     */
    private fun fileInside(dir: File, name: String): File {
        val file = File(dir, name)
        require(file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
            "File name resolves outside ${dir.name}: $name"
        }
        return file
    }
}
