// Stand-in for SQLCipher for Android's SQLiteDatabase (Android-only native library): the members DbBench calls,
// handed on to the framework SQLite; keys are taken but files are not encrypted.
package net.zetetic.database.sqlcipher

import android.database.Cursor
import android.database.DatabaseErrorHandler
import java.io.Closeable
import java.io.File

interface SQLiteDatabaseHook

class SQLiteDatabase private constructor(private val db: android.database.sqlite.SQLiteDatabase) : Closeable {
    fun execSQL(sql: String) = db.execSQL(sql)

    fun rawQuery(sql: String, selectionArgs: Array<String>?): Cursor = db.rawQuery(sql, selectionArgs)

    fun changePassword(@Suppress("UNUSED_PARAMETER") password: ByteArray) = Unit

    override fun close() = db.close()

    companion object {
        @JvmStatic
        fun openOrCreateDatabase(
            file: File,
            @Suppress("UNUSED_PARAMETER") password: ByteArray,
            factory: android.database.sqlite.SQLiteDatabase.CursorFactory?,
            errorHandler: DatabaseErrorHandler?,
            @Suppress("UNUSED_PARAMETER") hook: SQLiteDatabaseHook?,
        ) = SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file.path, factory, errorHandler))
    }
}
