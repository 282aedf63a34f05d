/*
 * Immutable bundle of an optional bitmap, crop rectangle, scale, offsets and image size; defaults
 * are zeros with scale 1.
 */
package com.ak.cropimage.model

import android.graphics.Bitmap
import android.graphics.RectF

data class CropData(
    val bitmap: Bitmap? = null,
    val cropRect: RectF = RectF(0f, 0f, 0f, 0f),
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val imageWidth: Float = 0f,
    val imageHeight: Float = 0f
)
