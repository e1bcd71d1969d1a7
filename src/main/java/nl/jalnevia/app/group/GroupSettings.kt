/*
 * Serializes group settings to a data stream and reads them back with the same field order. write
 * and read must stay in step field by field: the secret goes as raw bytes with no length prefix,
 * and read always takes exactly 16 bytes for it.
 */
package nl.jalnevia.app.group

import java.io.DataInputStream
import java.io.DataOutputStream
import nl.jalnevia.app.data.db.GroupJoinMode

/**
 * Group config travelling between members: name, description, join mode with the
 * join secret, plus the absence and lifetime limits.
 */
data class GroupSettings(
    val name: String,
    val description: String,
    val joinMode: GroupJoinMode,
    /** The join secret as hex; read back as 16 bytes. */
    val secretHex: String,
    val absenceEnabled: Boolean,
    val absenceDays: Int,
    val lifetimeEnabled: Boolean,
    val lifetimeDays: Int
) {
    /**
     * Field order here defines the wire layout that read consumes; reordering or inserting a field
     * here without the same change in read shifts every later field.
     */
    fun write(d: DataOutputStream) {
        d.writeUTF(name)
        d.writeUTF(description)
        d.writeByte(joinMode.ordinal)
        d.write(hexToBytes(secretHex))
        d.writeBoolean(absenceEnabled)
        d.writeInt(absenceDays)
        d.writeBoolean(lifetimeEnabled)
        d.writeInt(lifetimeDays)
    }

    companion object {
        fun read(d: DataInputStream): GroupSettings {
            val name = d.readUTF()
            val description = d.readUTF()
            val modeOrdinal = d.readUnsignedByte()
            // An ordinal past the end of GroupJoinMode.entries, such as one sent by a peer that
            // has more modes, becomes PRIVATE instead of failing the decode.
            val joinMode = GroupJoinMode.entries.getOrElse(modeOrdinal) { GroupJoinMode.PRIVATE }
            // Reads exactly 16 bytes and turns them back into hex, so the secret comes back as a
            // 32-character hex string.
            val secret = bytesToHex(ByteArray(16).also { d.readFully(it) })
            val absenceEnabled = d.readBoolean()
            val absenceDays = d.readInt()
            val lifetimeEnabled = d.readBoolean()
            val lifetimeDays = d.readInt()
            return GroupSettings(name, description, joinMode, secret, absenceEnabled, absenceDays, lifetimeEnabled, lifetimeDays)
        }
    }
}
