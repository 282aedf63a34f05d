/*
 * Crops a bitmap by passing the crop rectangle, scale and offsets held in a CropData to
 * ImageCropUtils.cropImage.
 */
package com.ak.cropimage.ui.screens

import android.graphics.Bitmap
import com.ak.cropimage.model.CropData
import com.ak.cropimage.utils.ImageCropUtils

fun cropBitmap(bitmap: Bitmap, data: CropData): Bitmap {
    return ImageCropUtils.cropImage(
        bitmap,
        data.cropRect,
        data.scale,
        data.offsetX,
        data.offsetY
    )
}
