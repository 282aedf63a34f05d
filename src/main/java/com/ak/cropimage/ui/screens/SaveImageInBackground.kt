/*
 * Saves a bitmap with CropSaveManager on the IO dispatcher, reading the location, custom path and
 * naming settings from the passed states, then clears the loading flag and returns to image
 * selection.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ak.cropimage.ui.screens.LineExtractionScreen.FileNamingConfig
import com.ak.cropimage.utils.CropSaveLocation
import com.ak.cropimage.utils.CropSaveManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveImageInBackground(
    bitmap: Bitmap,
    context: Context,
    saveLocation: MutableState<CropSaveLocation>,
    customSavePath: MutableState<Uri?>,
    fileNamingConfig: MutableState<FileNamingConfig>,
    isLoading: MutableState<Boolean>,
    returnToImageSelection: () -> Unit
) {
    // withContext suspends until the save finishes, so the loading flag is cleared only
    // afterwards, back on the caller's dispatcher.
    withContext(Dispatchers.IO) {
        CropSaveManager.saveCroppedImage(
            context,
            bitmap,
            saveLocation.value,
            customSavePath.value,
            fileNamingConfig.value
        )
    }

    // Hide loading and return to image selection screen
    isLoading.value = false
    returnToImageSelection()
}
