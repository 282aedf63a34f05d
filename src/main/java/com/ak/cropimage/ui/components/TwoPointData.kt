/*
 * Immutable bundle of an optional bitmap, two Compose points, scale, offsets and image size.
 */
package com.ak.cropimage.ui.components

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset

data class TwoPointData(
    val bitmap: Bitmap? = null,
    val point1: Offset = Offset.Zero,
    val point2: Offset = Offset.Zero,
    val scale: Float = 1f,
    val offsetX: Float = 0f,
    val offsetY: Float = 0f,
    val imageWidth: Float = 0f,
    val imageHeight: Float = 0f
)
