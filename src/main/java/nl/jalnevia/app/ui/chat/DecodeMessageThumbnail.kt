package nl.jalnevia.app.ui.chat

import android.content.Context
import android.graphics.Bitmap

import nl.jalnevia.app.data.db.MessageEntity

/** Decodes a thumbnail of the message's local file at the default size. */
internal suspend fun decodeMessageThumbnail(context: Context, message: MessageEntity): Bitmap? =
    decodeThumbnail(context, message.localPath)
