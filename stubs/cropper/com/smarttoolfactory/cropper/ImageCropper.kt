// Stand-in for Compose-Cropper's ImageCropper (com.smarttoolfactory:cropper, not on Maven Central): shows the image and, when crop turns true, crops a centred square of the required size.
package com.smarttoolfactory.cropper

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.smarttoolfactory.cropper.settings.CropProperties
import com.smarttoolfactory.cropper.settings.CropStyle

@Composable
fun ImageCropper(
    modifier: Modifier = Modifier,
    imageBitmap: ImageBitmap,
    contentDescription: String?,
    cropStyle: CropStyle = CropStyle(),
    cropProperties: CropProperties,
    crop: Boolean = false,
    onCropStart: () -> Unit,
    onCropSuccess: (ImageBitmap) -> Unit,
) {
    Image(imageBitmap, contentDescription, modifier, contentScale = ContentScale.Fit)
    LaunchedEffect(crop) {
        if (!crop) return@LaunchedEffect
        onCropStart()
        onCropSuccess(cropCentredSquare(imageBitmap.asAndroidBitmap(), cropProperties).asImageBitmap())
    }
}

/** The largest centred square of [source], scaled to the required size when one is set. */
internal fun cropCentredSquare(source: Bitmap, properties: CropProperties): Bitmap {
    val side = minOf(source.width, source.height)
    val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
    val size = properties.requiredSize ?: return square
    return Bitmap.createScaledBitmap(square, size.width, size.height, true)
}
