/*
 * Frees crop screen state when a Compose effect is disposed, recycling the cropped bitmap and then
 * clearing both states.
 */
package com.ak.cropimage.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.ak.cropimage.model.CropData

class CropImageDisposable(
    private val croppedBitmap: MutableState<Bitmap?>,
    private val cropData: MutableState<CropData?>
) : DisposableEffectResult {
    override fun dispose() {
        // Recycling is skipped when the cropped bitmap is the same object as cropData's source
        // bitmap or is already recycled.
        croppedBitmap.value?.let { bmp ->
            if (bmp != cropData.value?.bitmap && !bmp.isRecycled) {
                bmp.recycle()
            }
        }
        cropData.value = null
        croppedBitmap.value = null
    }
}
