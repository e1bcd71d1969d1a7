package nl.jalnevia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** Outbox and baseline of the linked-computer sync. */
@Dao
interface LinkDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putOutbox(items: List<LinkOutboxEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putBaseline(items: List<LinkBaselineEntity>)

    @Transaction
    suspend fun record(outbox: List<LinkOutboxEntity>, baseline: List<LinkBaselineEntity>, removed: List<String>) {
        putOutbox(outbox)
        putBaseline(baseline)
        if (removed.isNotEmpty()) deleteBaseline(removed)
    }

    @Transaction
    suspend fun resetTo(baseline: List<LinkBaselineEntity>) {
        clearOutbox()
        clearBaseline()
        putBaseline(baseline)
    }

    @Query("SELECT * FROM link_outbox ORDER BY linkSeq ASC")
    suspend fun outbox(): List<LinkOutboxEntity>

    @Query("SELECT * FROM link_baseline")
    suspend fun baseline(): List<LinkBaselineEntity>

    @Query("DELETE FROM link_outbox WHERE linkSeq = :linkSeq")
    suspend fun acknowledge(linkSeq: Long)

    @Query("DELETE FROM link_baseline WHERE recordKey IN (:keys)")
    suspend fun deleteBaseline(keys: List<String>)

    @Query("DELETE FROM link_outbox")
    suspend fun clearOutbox()

    @Query("DELETE FROM link_baseline")
    suspend fun clearBaseline()
}
