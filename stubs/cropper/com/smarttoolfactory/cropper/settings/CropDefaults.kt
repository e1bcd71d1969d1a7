// Stand-in for Compose-Cropper's settings types (not on Maven Central): only what ImageCropDialog uses.
package com.smarttoolfactory.cropper.settings

import androidx.compose.ui.unit.IntSize
import com.smarttoolfactory.cropper.model.AspectRatio
import com.smarttoolfactory.cropper.model.CropOutline
import com.smarttoolfactory.cropper.model.OutlineType

enum class CropType { Dynamic, Static }

data class CropOutlineProperty(val outlineType: OutlineType, val cropOutlineShape: CropOutline)

data class CropProperties(
    val cropType: CropType,
    val handleSize: Float,
    val cropOutlineProperty: CropOutlineProperty,
    val aspectRatio: AspectRatio,
    val fixedAspectRatio: Boolean,
    val requiredSize: IntSize?,
)

/**
 * CropStyle holds no settings in this stub, unlike Compose-Cropper's, which carries overlay, grid
 * and colour options.
 */
class CropStyle

object CropDefaults {
    fun properties(
        cropType: CropType = CropType.Dynamic,
        handleSize: Float,
        cropOutlineProperty: CropOutlineProperty,
        aspectRatio: AspectRatio = AspectRatio(1f),
        fixedAspectRatio: Boolean = false,
        requiredSize: IntSize? = null,
    ) = CropProperties(cropType, handleSize, cropOutlineProperty, aspectRatio, fixedAspectRatio, requiredSize)

    fun style() = CropStyle()
}
