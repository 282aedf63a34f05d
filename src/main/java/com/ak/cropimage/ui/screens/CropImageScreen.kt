package com.ak.cropimage.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.ak.cropimage.model.CropData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun performCrop(
    croppedBitmap: MutableState<Bitmap?>,
    bitmap: Bitmap,
    data: CropData,
    showResult: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // Kept so it can be recycled only after the state already points at the new crop.
    val previous = croppedBitmap.value
    // Cropping runs off the caller's thread.
    val result = withContext(Dispatchers.Default) {
        bitmap.cropBitmap(data)
    }
    croppedBitmap.value = result
    showResult.value = true
    isLoading.value = false

    // Free the earlier crop unless it is the source image or the new result
    if (previous != null && previous != bitmap && previous != result) {
        previous.recycle()
    }
}
