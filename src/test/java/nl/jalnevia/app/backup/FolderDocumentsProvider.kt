/*
 * Serves one directory as a document tree for the backup tests. The SAF create, rename and delete
 * calls arrive through call, listings arrive through query, and reads and writes arrive through
 * openFile. Document ids are plain file names, so each URI maps straight to a file inside dir. dir
 * is a static field that each test must set before registering the provider.
 */
package nl.jalnevia.app.backup

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * Test fixture: a Storage Access Framework folder over one plain directory (document id = file name,
 * "root" = the folder). A plain provider answering the SAF calls, as Robolectric hands
 * ContentResolver.query to the pre-O query form that DocumentsProvider refuses.
 */
class FolderDocumentsProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "test.folder.documents"
        const val ROOT = "root"
        /**
         * lateinit: a call that arrives before a test sets dir throws instead of reading a
         * default.
         */
        lateinit var dir: File
    }

    /**
     * The root id maps to the directory itself; any other id is taken as a file name inside it.
     */
    private fun file(uri: Uri) = DocumentsContract.getDocumentId(uri).let { if (it == ROOT) dir else File(dir, it) }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // The SAF helpers pass a URI in the extras: for a create it is the parent (here the root),
        // and for a rename or delete it is the document itself.
        val uri = extras!!.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)!!
        val name = extras.getString(Document.COLUMN_DISPLAY_NAME)
        when (method) {
            "android:createDocument" -> File(dir, name!!).createNewFile()
            "android:renameDocument" -> file(uri).renameTo(File(dir, name!!))
            "android:deleteDocument" -> file(uri).delete()
        }
        // For a create or rename, the reply carries the new document's URI, built under the same
        // tree from its name, which is also its id. A delete carries no name and so gets an empty
        // bundle.
        return Bundle().apply { if (name != null) putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, name)) }
    }

    /**
     * Any query, whatever its URI or projection, lists the whole directory, with each file name
     * serving as both the id and the display name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply { dir.list()!!.forEach { addRow(arrayOf(it, it)) } }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
