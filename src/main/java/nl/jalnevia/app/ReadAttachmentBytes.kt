/*
 * Returns the attachment at path as bytes, closing the stream afterwards.
 */
package nl.jalnevia.app

import nl.jalnevia.app.backup.AttachmentExport

internal fun AppController.readAttachmentBytes(path: String): ByteArray? =
    AttachmentExport.open(context, path)?.use { it.readBytes() }
