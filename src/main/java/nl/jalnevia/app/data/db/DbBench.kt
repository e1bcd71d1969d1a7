package nl.jalnevia.app.data.db

import android.content.Context
import android.util.Log
import java.io.File
import java.security.SecureRandom
import net.zetetic.database.sqlcipher.SQLiteDatabase

private const val TAG = "JalneViaDbBench"

/**
 * Compares SQLCipher password mode with raw-key mode.
 *
 * Measures:
 *  - open + first query of a password-mode and a raw-key-mode database,
 *    created identically, a few rounds each
 *  - rekey from a password-encrypted to a raw-key-encrypted database
 *
 * The result is logged under the `JalneViaDbBench` tag.
 */
internal object DbBench {

    private const val ROUNDS = 3

    fun run(context: Context) {
        // The folder is wiped before use because create() runs CREATE TABLE, which fails if an
        // earlier run left a file behind.
        val dir = File(context.cacheDir, "dbbench").apply {
            deleteRecursively()
            mkdirs()
        }
        try {
            val passwordKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // This is the same 32 bytes written as a hex literal. Both files get the same key
            // material, so the timings differ only in how the key is applied.
            val rawKey = rawKeyLiteral(passwordKey)

            val passwordDb = File(dir, "password.db")
            val rawDb = File(dir, "raw.db")
            create(passwordDb, passwordKey)
            create(rawDb, rawKey)

            val runs = 1..ROUNDS
            // Each open is timed on its own, giving one value per round in ms (ROUNDS = 3 gives
            // three entries).
            val passwordOpenMs = runs.map { timeOpenAndQuery(passwordDb, passwordKey) }
            val rawOpenMs = runs.map { timeOpenAndQuery(rawDb, rawKey) }

            Log.d(TAG, "Open + first query, password mode (current): $passwordOpenMs ms")
            Log.d(TAG, "Open + first query, raw-key mode: $rawOpenMs ms")

            // Rekey password-encrypted → raw-key-encrypted.
            val rekeyStart = System.nanoTime()
            // The timing includes opening with the old password as well as changePassword
            // rewriting the file under the raw key.
            SQLiteDatabase.openOrCreateDatabase(passwordDb, passwordKey, null, null, null)
                .use { it.changePassword(rawKey) }
            val rekeyMs = (System.nanoTime() - rekeyStart) / 1_000_000

            // Sanity: the rekeyed file opens with the new key, retains its
            // data, and rejects the old key.
            val reopenedOk = SQLiteDatabase.openOrCreateDatabase(passwordDb, rawKey, null, null, null)
                .use { db ->
                    db.rawQuery("SELECT v FROM t", null).use {
                        // True only if the single row written by create() survived the rekey.
                        it.moveToFirst() && it.getString(0) == "bench"
                    }
                }
            // Any exception from the open or the query counts as a rejection. The query makes the
            // old key actually read the table.
            val oldKeyRejected = runCatching {
                SQLiteDatabase.openOrCreateDatabase(passwordDb, passwordKey, null, null, null)
                    .use { it.rawQuery("SELECT count(*) FROM t", null).use { c -> c.moveToFirst() } }
            }.isFailure

            Log.d(
                TAG,
                "Rekey password → raw: $rekeyMs ms, data intact after reopen with raw key: " +
                    "$reopenedOk, old password rejected: $oldKeyRejected",
            )
        } catch (e: Exception) {
            // Failures are logged and swallowed, so the caller never sees an exception from here.
            Log.w(TAG, "Bench failed", e)
        } finally {
            // The files are removed on both success and failure.
            dir.deleteRecursively()
        }
    }

    /** `x'<64 hex chars>'` — the SQLCipher syntax for a raw 256-bit key. */
    private fun rawKeyLiteral(key: ByteArray): ByteArray =
        ("x'" + key.joinToString("") { "%02x".format(it) } + "'").toByteArray(Charsets.US_ASCII)

    /**
     * Expects a file with no table t yet.
     */
    private fun create(file: File, key: ByteArray) {
        SQLiteDatabase.openOrCreateDatabase(file, key, null, null, null).use { db ->
            db.execSQL("CREATE TABLE t (v TEXT)")
            db.execSQL("INSERT INTO t VALUES ('bench')")
        }
    }

    private fun timeOpenAndQuery(file: File, key: ByteArray): Long {
        val start = System.nanoTime()
        SQLiteDatabase.openOrCreateDatabase(file, key, null, null, null).use { db ->
            db.rawQuery("SELECT count(*) FROM t", null).use { it.moveToFirst() }
        }
        // Integer division truncates, so an open faster than 1 ms reports 0.
        return (System.nanoTime() - start) / 1_000_000
    }
}
