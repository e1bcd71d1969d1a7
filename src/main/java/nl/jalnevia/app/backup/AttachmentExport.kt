package nl.jalnevia.app.backup

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.jalnevia.app.data.DatabaseHolder
import nl.jalnevia.app.data.db.FileMessageStatus
import nl.jalnevia.app.data.db.MessageEntity
import nl.jalnevia.app.data.db.MessageKind
import nl.jalnevia.app.data.db.label

/**
 * Copies every file attachment into a folder the user picked through the Storage
 * Access Framework, grouped by contact. It is a copy: the messages keep their files.
 *
 * Folder and file names are scrubbed into plain names first.
 */
object AttachmentExport {

    /** What [copyAll] managed to write. */
    class Result(val copied: Int, val missing: Int)

    /** How many files [copyAll] will try to copy. */
    suspend fun count(context: Context): Int = withContext(Dispatchers.IO) {
        attachments(context).size
    }

    /**
     * Copies every exportable file into [treeUri], grouped by the contact it
     * belongs with.
     */
    suspend fun copyAll(context: Context, treeUri: Uri): Result = withContext(Dispatchers.IO) {
        val db = DatabaseHolder.get(context)

        // Contact labels by address, used for the folder names.
        val titles = db.contactDao().getAll()
            .associate { it.addressName to it.label() }

        val resolver = context.contentResolver
        val tree = DocumentsContract.buildDocumentUriUsingTree(
            treeUri,
            DocumentsContract.getTreeDocumentId(treeUri),
        )

        // A dated folder for this export.
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The date in the name keeps exports from different days apart.
        val root = createDirectory(context, tree!!, "JalneVia attachments $stamp")

        val folders = mutableMapOf<String, Uri>()
        var copied = 0
        var missing = 0

        for (message in attachments(context)) {
            val localPath = message.localPath ?: continue
            val source = open(context, localPath)
            // A file that is gone or can't be opened is counted as missing and skipped, so the
            // export goes on.
            if (source == null) {
                missing++
                continue
            }

            source.use { input ->
                val folder = folders.getOrPut(message.contactAddressName) {
                    val title = titles[message.contactAddressName] ?: "Unknown contact"
                    createDirectory(context, root, safeName(title))
                }

                val fileName = safeName(message.fileName ?: "file")
                // A failed create or write throws and ends the whole export. Files already copied
                // stay in the folder.
                val file = DocumentsContract.createDocument(
                    resolver,
                    folder,
                    message.mimeType ?: "application/octet-stream",
                    fileName,
                ) ?: throw IllegalStateException("Couldn't create ${message.fileName}")

                val output = resolver.openOutputStream(file)
                    ?: throw IllegalStateException("Couldn't write ${message.fileName}")
                output.use {
                    input.copyTo(it)
                }
                copied++
            }
        }

        Result(copied, missing)
    }

    /**
     * File messages that have a local copy, leaving out files that were never
     * transferred.
     */
    private suspend fun attachments(context: Context): List<MessageEntity> {
        val db = DatabaseHolder.get(context)
        // Only transferred file messages with a local path qualify, so count and copyAll work from
        // the same list.
        return db.messageDao().getAll().filter {
            it.kind == MessageKind.FILE &&
                it.localPath != null &&
                it.fileStatus != FileMessageStatus.NOT_TRANSFERRED
        }
    }

    /**
     * Opens [localPath], either an absolute file path or a content URI. Null when
     * it is missing or can't be opened.
     */
    fun open(context: Context, localPath: String): InputStream? = runCatching {
        // A leading slash marks a plain file path, and anything else is parsed as a content URI.
        // Any exception becomes null.
        if (localPath.startsWith("/")) {
            File(localPath).takeIf { it.exists() }?.inputStream()
        } else {
            context.contentResolver.openInputStream(Uri.parse(localPath))
        }
    }.getOrNull()

    private fun createDirectory(context: Context, parent: Uri, name: String): Uri =
        DocumentsContract.createDocument(
            context.contentResolver,
            parent,
            DocumentsContract.Document.MIME_TYPE_DIR,
            name,
        ) ?: throw IllegalStateException("Couldn't create the folder $name")

    /** Makes [name] safe to use as a single path segment. */
    private fun safeName(name: String): String {
        // Path and reserved characters become underscores, so "a/b:c?" becomes "a_b_c_". A name
        // that trims to nothing becomes "_".
        val cleaned = name.replace(Regex("[/\\\\:*?\"<>|]"), "_").trim()
        return cleaned.ifEmpty { "_" }
    }
}
