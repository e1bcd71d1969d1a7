package nl.jalnevia.app

import java.io.File

/** Returns null when the picture file cannot be read. */
fun readProfilePictureBytes(path: String): ByteArray? =
    try { File(path).readBytes() } catch (e: Throwable) { null }
