package nl.jalnevia.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Een groep waar je lid van bent of was.
 */
@Entity(tableName = "groups")
data class GroupEntity(
    @PrimaryKey val groupId: String,
    val status: GroupStatus,
    val name: String,
    val description: String = "",
    val adminAddressName: String = "",
    val adminEpoch: Int = 0,
    val joinMode: GroupJoinMode = GroupJoinMode.OPEN,
    val secretHex: String = "",
    val absenceEnabled: Boolean = true,
    val absenceDays: Int = DEFAULT_GROUP_ABSENCE_DAYS,
    val lifetimeEnabled: Boolean = false,
    val lifetimeDays: Int = 0,
    val createdAt: Long = 0L,
    val picturePath: String? = null,
    val adminLastActiveAt: Long = 0L,
    // --- eigen-schrijfpositie ---
    val mySeq: Long = 0L,
    val myLastAuthoredAt: Long = 0L,
    // --- meta ---
    val joinedAt: Long = 0L,
    val lastSyncAt: Long = 0L,
    val lastReadAt: Long = 0L,
    val muted: Boolean = false,
    val stateHash: String = "",
    val joinViaAddressName: String? = null,
    val updatedAt: Long = 0L,
    val endedAt: Long? = null,
    val endEvent: String? = null,
)
