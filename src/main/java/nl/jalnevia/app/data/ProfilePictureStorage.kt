package nl.jalnevia.app.data

import android.content.Context
import java.io.File

/**
 * Stores profile pictures as JPEG files under the app's internal `profile_pictures` directory.
 */
object ProfilePictureStorage {
    /**
     * The own picture is stored as "self.jpg", so save() with ownerKey "self" writes to the same
     * file.
     */
    private const val SELF_KEY = "self"

    /** Saves the local user's own profile picture. */
    fun saveSelf(context: Context, bytes: ByteArray): String = save(context, SELF_KEY, bytes)

    /**
     * Saves a profile picture for the given owner.
     *
     * @param bytes JPEG bytes to write as-is.
     * @return The absolute on-disk path.
     */
    fun save(context: Context, ownerKey: String, bytes: ByteArray): String {
        val dir = File(context.filesDir, "profile_pictures").apply { mkdirs() }
        val file = File(dir, "$ownerKey.jpg")
        // Overwrites any earlier picture stored for the same ownerKey.
        file.writeBytes(bytes)
        return file.absolutePath
    }

    fun delete(path: String?) {
        if (path == null) return
        // A missing file or failed delete is ignored, and nothing is reported to the caller.
        runCatching { File(path).delete() }
    }
}
