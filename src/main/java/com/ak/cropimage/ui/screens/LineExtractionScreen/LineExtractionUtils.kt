/*
 * Keeps the pixels whose RGB colour lies within a normalized Euclidean distance of a target colour
 * and makes every other pixel fully transparent. The result is a new bitmap the same size as the
 * source, and the source is left untouched.
 */
package com.ak.cropimage.ui.screens.LineExtractionScreen

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import androidx.core.graphics.get
import androidx.core.graphics.set
import kotlin.math.pow
import kotlin.math.sqrt

object LineExtractionUtils {

    fun extractLines(
        source: Bitmap,
        targetColor: Int,
        threshold: Float
    ): Bitmap {
        val result = createBitmap(source.width, source.height)

        val targetR = Color.red(targetColor)
        val targetG = Color.green(targetColor)
        val targetB = Color.blue(targetColor)

        // The black-to-white distance, sqrt(3·255²) ≈ 441.67, is the largest possible, so
        // normalized distances fall between 0 and 1.
        val maxDistance = sqrt(
            (255 * 255 * 3).toFloat()
        )

        for (y in 0 until source.height) {
            for (x in 0 until source.width) {
                // Alpha plays no part in the comparison; a kept pixel is copied with its original
                // alpha.
                val pixel = source[x, y]

                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)

                val distance = sqrt(
                    (r - targetR).toDouble().pow(2.0) +
                            (g - targetG).toDouble().pow(2.0) +
                            (b - targetB).toDouble().pow(2.0)
                ).toFloat()

                val normalizedDistance = distance / maxDistance

                // Example: with a black target, the pixel (30,30,30) is about 51.96 away, which
                // normalizes to about 0.118, so it is kept only when threshold ≥ 0.118.
                if (normalizedDistance <= threshold) {
                    result[x, y] = pixel
                } else {
                    result[x, y] = Color.TRANSPARENT
                }
            }
        }

        return result
    }
}
