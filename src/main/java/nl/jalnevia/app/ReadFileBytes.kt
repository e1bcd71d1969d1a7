/*
 * Reads a whole file into memory; read failures throw rather than returning null.
 */
package nl.jalnevia.app

import java.io.File

fun readFileBytes(path: String): ByteArray = File(path).readBytes()
