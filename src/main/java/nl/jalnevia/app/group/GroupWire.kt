/*
 * Encodes and decodes the group protocol messages as byte arrays. encode writes the subclass's
 * type number as one byte and then its fields in a fixed order. decode reads that byte, picks the
 * matching subclass and reads the same fields in the same order, so each constructor number,
 * encode branch and decode branch must stay in step. Lists of events are framed as a count
 * followed by per-item framed bytes, and an identity or end event that comes last is read as the
 * rest of the input.
 */
package nl.jalnevia.app.group

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import nl.jalnevia.app.crypto.PairingCodec
import nl.jalnevia.app.crypto.PairingIdentity

/**
 * Group wire messages. Each message starts with its [type] byte, followed by
 * the fields of that message.
 */
sealed class GroupWire(val type: Int) {

    class Events(val events: List<ByteArray>, val stateHash: String) : GroupWire(1)

    class SyncRequest(val summary: Summary, val isReply: Boolean) : GroupWire(2)

    data object StateRequest : GroupWire(3)

    class State(val events: List<ByteArray>, val yourMaxSeq: Long) : GroupWire(4)

    class Receipt(val eventIds: List<String>) : GroupWire(5)

    data object Ping : GroupWire(6)

    class JoinRequest(val secretHex: String, val member: PairingIdentity) : GroupWire(7)

    class JoinRedirect(val admin: PairingIdentity, val groupName: String) : GroupWire(8)

    class JoinResult(val result: JoinResultCode) : GroupWire(9)

    class Invite(val groupName: String) : GroupWire(10)

    class InviteReply(val accept: Boolean, val member: PairingIdentity) : GroupWire(11)

    /** A missing [endEvent] goes over the wire as an empty byte array. */
    class Gone(val reason: GoneReason, val endEvent: ByteArray?) : GroupWire(12)

    data object JoinCancel : GroupWire(13)

    /**
     * Output is the type byte followed by the message fields, so the object messages encode to a
     * single byte.
     */
    fun encode(): ByteArray {
        val bos = ByteArrayOutputStream()
        DataOutputStream(bos).use { d ->
            d.writeByte(type)
            when (this) {
                is StateRequest -> { }
                is Ping -> { }
                is JoinCancel -> { }
                is Events -> {
                    writeList(d, events)
                    d.writeUTF(stateHash)
                }
                is SyncRequest -> {
                    summary.write(d)
                    d.writeBoolean(isReply)
                }
                is State -> {
                    writeList(d, events)
                    d.writeLong(yourMaxSeq)
                }
                is Receipt -> {
                    d.writeInt(eventIds.size)
                    eventIds.forEach(d::writeUTF)
                }
                is JoinRequest -> {
                    d.writeUTF(secretHex)
                    // The identity is written with no length prefix; decode recovers it by reading
                    // to the end of the input, so it has to stay the final field.
                    d.write(PairingCodec.encodeIdentityBinary(member))
                }
                is JoinRedirect -> {
                    // Unlike JoinRequest, the identity here is length-framed because groupName
                    // follows it and must remain readable.
                    writeBytes(d, PairingCodec.encodeIdentityBinary(admin))
                    d.writeUTF(groupName)
                }
                is JoinResult -> d.writeByte(result.ordinal)
                is Invite -> d.writeUTF(groupName)
                is InviteReply -> {
                    d.writeBoolean(accept)
                    d.write(PairingCodec.encodeIdentityBinary(member))
                }
                is Gone -> {
                    d.writeByte(reason.ordinal)
                    // A null endEvent and an empty array produce identical bytes, and decode turns
                    // both into null.
                    d.write(endEvent ?: ByteArray(0))
                }
            }
        }
        /**
         * The use block has already closed the DataOutputStream, which flushes it, so every
         * written byte is in bos at this point.
         */
        return bos.toByteArray()
    }

    companion object {
        fun decode(bytes: ByteArray): GroupWire =
            DataInputStream(ByteArrayInputStream(bytes)).use { d ->
                val type = d.readUnsignedByte()
                // A type byte outside 1 to 13 throws, and truncated input fails inside the
                // DataInputStream reads instead of producing a partial message.
                when (type) {
                    1 -> Events(readList(d), d.readUTF())
                    2 -> SyncRequest(Summary.read(d), d.readBoolean())
                    3 -> StateRequest
                    4 -> State(readList(d), d.readLong())
                    // The count is clamped, so a negative count yields an empty receipt and a
                    // count of 50000 reads at most 10000 ids.
                    5 -> Receipt(List(d.readInt().coerceIn(0, 10_000)) { d.readUTF() })
                    6 -> Ping
                    7 -> JoinRequest(d.readUTF(), PairingCodec.decodeIdentityBinary(d.readBytes()))
                    8 -> JoinRedirect(PairingCodec.decodeIdentityBinary(readBytes(d)), d.readUTF())
                    9 -> JoinResult(JoinResultCode.entries.getOrElse(d.readUnsignedByte()) { JoinResultCode.REFUSED })
                    10 -> Invite(d.readUTF())
                    11 -> InviteReply(d.readBoolean(), PairingCodec.decodeIdentityBinary(d.readBytes()))
                    // An unknown reason ordinal decodes as NOT_A_MEMBER, and the remaining bytes,
                    // if there are any, form the end event.
                    12 -> Gone(
                        GoneReason.entries.getOrElse(d.readUnsignedByte()) { GoneReason.NOT_A_MEMBER },
                        d.readBytes().takeIf { it.isNotEmpty() },
                    )
                    13 -> JoinCancel
                    else -> throw IllegalArgumentException("Unknown group message type $type")
                }
            }

        /**
         * Writes the item count as an Int, then frames each item with writeBytes so that readList
         * can split them apart again.
         */
        private fun writeList(d: DataOutputStream, items: List<ByteArray>) {
            d.writeInt(items.size)
            items.forEach { writeBytes(d, it) }
        }

        private fun readList(d: DataInputStream): List<ByteArray> {
            // Caps the count so a bogus length can't force a huge allocation.
            val size = d.readInt().coerceIn(0, 10_000)
            return List(size) { readBytes(d) }
        }
    }
}
