package nl.jalnevia.app.data.db

import androidx.room.Entity

/** An outbox op. */
@Entity(tableName = "link_outbox")
data class LinkOutboxEntity(
    @androidx.room.PrimaryKey val recordKey: String,
    val linkSeq: Long,
    val kind: Int,
    val op: Int,
    val json: ByteArray,
)
