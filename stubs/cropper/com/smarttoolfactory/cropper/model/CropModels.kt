// Stand-in for Compose-Cropper's model types (not on Maven Central): only what ImageCropDialog uses.
package com.smarttoolfactory.cropper.model

data class AspectRatio(val value: Float)

enum class OutlineType { Rect, RoundedRect, Oval }

interface CropOutline {
    val id: Int
    val title: String
}

data class RectCropShape(override val id: Int, override val title: String) : CropOutline
