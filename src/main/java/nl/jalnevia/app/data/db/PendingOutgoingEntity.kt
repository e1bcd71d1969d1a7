package nl.jalnevia.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A send that couldn't be delivered yet, kept so it can be submitted again later.
 */
@Entity(tableName = "pending_outgoing")
data class PendingOutgoingEntity(
    // Key: one queued entry per id.
    @PrimaryKey val messageId: String,
    val contactAddressName: String,
    val text: String,
    val timestamp: Long,
    val createdAt: Long,
    // When this entry becomes due again.
    val nextAttemptAt: Long,
    val expired: Boolean = false,
    val kind: PendingOutgoingKind = PendingOutgoingKind.CHAT,
)
