package nl.jalnevia.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Een groep-gebeurtenis. `raw` bevat de ruwe envelope-bytes.
 *
 * PK is `eventId`.
 */
@Entity(
    tableName = "group_events",
    indices = [Index("groupId"), Index("eventId", unique = true)],
)
/**
 * Default data-class equality would compare the raw ByteArray by reference, so identical rows
 * would differ.
 */
data class GroupEventEntity(
    @PrimaryKey val eventId: String,
    val groupId: String,
    val author: String,
    val seq: Long,
    val timestamp: Long,
    val type: Int,
    val isState: Boolean,
    val raw: ByteArray,
    val receivedAt: Long,
) {
    // Gelijkheid en hash alleen op eventId.
    override fun equals(other: Any?): Boolean =
        other is GroupEventEntity && eventId == other.eventId
    /**
     * Must stay consistent with equals so hash-based sets dedupe by primary key.
     */
    override fun hashCode(): Int = eventId.hashCode()
}
