/*
 * Decodes the picked image bytes off the main thread and shows a spinner until a bitmap exists. It
 * then lets the user position the image under a fixed square crop frame and, on confirmation,
 * compresses the cropped bitmap to JPEG and hands the bytes back. One Boolean state links the
 * confirm button and the cropper: the button sets it, the cropper reads it as its crop trigger,
 * and the success callback clears it before emitting the bytes. Cancel and dialog dismissal both
 * call onDismiss without producing output.
 */
package nl.jalnevia.app.ui.common

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.smarttoolfactory.cropper.ImageCropper
import com.smarttoolfactory.cropper.model.AspectRatio
import com.smarttoolfactory.cropper.model.OutlineType
import com.smarttoolfactory.cropper.model.RectCropShape
import com.smarttoolfactory.cropper.settings.CropDefaults
import com.smarttoolfactory.cropper.settings.CropOutlineProperty
import com.smarttoolfactory.cropper.settings.CropType
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Edge length in pixels requested from the cropper, used for both the width and the height of the
 * output square.
 */
private const val PROFILE_PICTURE_DIMENSION = 512
/**
 * JPEG quality on the 0–100 scale that Bitmap.compress accepts.
 */
private const val PROFILE_PICTURE_JPEG_QUALITY = 85

/**
 * Full-screen crop flow for a picked profile image: position the source inside a fixed square,
 * then the cropped square, requested at [PROFILE_PICTURE_DIMENSION] pixels, is passed to
 * [onCropped] as JPEG bytes.
 */
@Composable
fun ImageCropDialog(sourceBytes: ByteArray, onDismiss: () -> Unit, onCropped: (ByteArray) -> Unit) {
    // produceState restarts whenever sourceBytes changes, starting again from null so the spinner
    // shows while the new bytes decode on Dispatchers.Default.
    val source: ImageBitmap? by produceState<ImageBitmap?>(null, sourceBytes) {
        value = withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(sourceBytes, 0, sourceBytes.size)?.asImageBitmap()
        }
    }

    // usePlatformDefaultWidth = false lets the black Box fill the whole screen instead of the
    // platform's narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.TopStart,
        ) {
            // Copying the delegated state into a local lets the null check smart-cast, which a
            // delegated property does not allow.
            val image = source
            if (image == null) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
            } else {
                var isCropping by remember { mutableStateOf(false) }
                // Converts the handle size from dp to pixels for the current screen; for example,
                // 20.dp at density 2.0 gives 40f.
                val cornerSizePx = with(LocalDensity.current) { 20.dp.toPx() }
                // Keyed on cornerSizePx, so the crop properties are rebuilt only when the density
                // changes the handle size.
                val properties = remember(cornerSizePx) {
                    // A static square frame with a fixed 1:1 ratio keeps the selection square, and
                    // requiredSize asks for a 512 by 512 result.
                    CropDefaults.properties(
                        cropType = CropType.Static,
                        handleSize = cornerSizePx,
                        cropOutlineProperty = CropOutlineProperty(
                            outlineType = OutlineType.Rect,
                            cropOutlineShape = RectCropShape(id = 0, title = "Square"),
                        ),
                        aspectRatio = AspectRatio(1f),
                        fixedAspectRatio = true,
                        requiredSize = IntSize(PROFILE_PICTURE_DIMENSION, PROFILE_PICTURE_DIMENSION),
                    )
                }
                Column(modifier = Modifier.fillMaxSize()) {
                    // weight(1f) gives the cropper all the height left after the button row. The
                    // success callback clears isCropping so a later press can trigger another
                    // crop, then encodes the result and passes it to onCropped.
                    ImageCropper(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        imageBitmap = image,
                        contentDescription = "Position and crop your profile picture",
                        cropStyle = CropDefaults.style(),
                        cropProperties = properties,
                        crop = isCropping,
                        onCropStart = {},
                        onCropSuccess = { cropped ->
                            isCropping = false
                            val output = ByteArrayOutputStream()
                            cropped.asAndroidBitmap()
                                .compress(Bitmap.CompressFormat.JPEG, PROFILE_PICTURE_JPEG_QUALITY, output)
                            onCropped(output.toByteArray())
                        },
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = onDismiss) { Text("Cancel") }
                        // Setting the flag to true is what makes ImageCropper perform the crop.
                        // The button does not read the result itself; it arrives through
                        // onCropSuccess.
                        TextButton(onClick = { isCropping = true }) { Text("Crop & save") }
                    }
                }
            }
        }
    }
}
