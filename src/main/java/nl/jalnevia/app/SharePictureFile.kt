/*
 * Passes the code text to writeSharePicture and returns its file, which may be null.
 */
package nl.jalnevia.app

import android.content.Context
import java.io.File
import nl.jalnevia.app.ui.common.writeSharePicture

fun sharePictureFile(context: Context, qr: String): File? = writeSharePicture(context, qr)
