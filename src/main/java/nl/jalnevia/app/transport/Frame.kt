/*
 * Assigns distinct one-byte type codes, 0x01 through 0x05, to data-channel frame kinds.
 */
package nl.jalnevia.app.transport

/** Datenkanal-Frame-Typen. */
internal object Frame {
    const val DATA: Byte = 0x01
    const val BUNDLE: Byte = 0x02
    const val FILE_CHUNK: Byte = 0x03
    const val FILE_DONE: Byte = 0x04
    const val SESSION_RESYNC_BUNDLE: Byte = 0x05
}
