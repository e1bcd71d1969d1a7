package nl.jalnevia.app.group

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import nl.jalnevia.app.crypto.MessageEnvelope
import nl.jalnevia.app.crypto.MessageEnvelopeCodec
import nl.jalnevia.app.data.db.GroupDao
import nl.jalnevia.app.data.db.GroupEntity

private const val DAY_MS = 86_400_000L

/** Manages groups. */
class GroupManager(private val dao: GroupDao) {

    /** True if the given address is part of any group. */
    suspend fun isInAnyGroup(addressName: String): Boolean = dao.getMemberships(addressName).isNotEmpty()

    /**
     * Decodes a Base64 group envelope. Returns null when decoding fails or the envelope
     * is not a group envelope.
     */
    private fun decodePending(text: String): MessageEnvelope.Group? = try {
        // Malformed Base64 throws IllegalArgumentException here, and the catch below turns that
        // into null.
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        MessageEnvelopeCodec.decode(bytes) as? MessageEnvelope.Group
    } catch (_: Throwable) {
        null
    }

    /** Scales a JPEG down to a 256x256 JPEG; returns an empty array if it can't be decoded. */
    private fun shrink(jpeg: ByteArray): ByteArray {
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return ByteArray(0)
        // Forces an exact 256x256 size, so non-square images are stretched rather than cropped.
        val scaled = Bitmap.createScaledBitmap(bmp, 256, 256, true)
        return ByteArrayOutputStream().use { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.toByteArray()
        }
    }

    companion object {
        /**
         * DAY_MS is Long, so the product is computed in Long; for example, 30 days adds
         * 2,592,000,000 ms, which is past Int range.
         */
        fun lifetimeEnd(group: GroupEntity): Long = group.createdAt + group.lifetimeDays * DAY_MS
        fun absenceDeadline(group: GroupEntity): Long = group.adminLastActiveAt + group.absenceDays * DAY_MS
    }
}
