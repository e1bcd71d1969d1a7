package nl.jalnevia.app.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Both indices start with contactAddressName, so per-contact lookups ordered by timestamp or
 * filtered on readAt can use them. Only id is unique; rows are not deduplicated by messageId.
 */
@Entity(tableName = "chat_messages", indices = [Index("contactAddressName", "timestamp"), Index("contactAddressName", "readAt")])
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val messageId: String,
    val contactAddressName: String,
    val text: String,
    val timestamp: Long,
    val outgoing: Boolean,
    /**
     * Soort bericht. Standaard [MessageKind.TEXT]. [MessageKind.FILE] = bestandsbericht;
     * de overige file-velden worden dan gevuld.
     */
    val kind: MessageKind = MessageKind.TEXT,
    val fileName: String? = null,
    val mimeType: String? = null,
    val fileSizeBytes: Long? = null,
    /** Pad naar de lokale kopie van het bestand, of null. */
    val localPath: String? = null,
    val fileStatus: FileMessageStatus? = null,
    // ---- Oproepregistratie (kind == CALL). null voor tekst/bestand-berichten. ----
    val callVideo: Boolean? = null,
    val callOutcome: CallOutcome? = null,
    val callDurationSec: Long? = null,
    /** Tijdstip waarop het bericht gelezen is; null = ongelezen. */
    val readAt: Long? = null,
)
