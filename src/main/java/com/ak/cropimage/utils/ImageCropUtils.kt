package com.ak.cropimage.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.IOException

/**
 * Utility functions for ImageCrop screen
 */
object ImageCropUtils {

    /**
     * Crops a bitmap based on crop rectangle and scale factors
     *
     * @param sourceBitmap The original bitmap to crop from
     * @param cropRect The rectangle defining what area to crop
     * @param scale The current scale factor of the image
     * @param offsetX The X offset of the image
     * @param offsetY The Y offset of the image
     * @return The cropped bitmap
     */
    fun cropImage(
        sourceBitmap: Bitmap,
        cropRect: RectF,
        scale: Float,
        offsetX: Float,
        offsetY: Float
    ): Bitmap {
        // Maps screen coordinates to bitmap pixels by undoing the offset, then the scale. For
        // example, left 300 with offsetX 100 and scale 2 gives pixel 100.
        val cropRectInImage = RectF()
        cropRectInImage.left = (cropRect.left - offsetX) / scale
        cropRectInImage.top = (cropRect.top - offsetY) / scale
        cropRectInImage.right = (cropRect.right - offsetX) / scale
        cropRectInImage.bottom = (cropRect.bottom - offsetY) / scale

        // Ensure coordinates are within bitmap bounds
        cropRectInImage.left = cropRectInImage.left.coerceIn(0f, sourceBitmap.width.toFloat())
        // If the crop lies wholly off the image, clamping leaves zero width or height,
        // createBitmap throws, and the catch below returns the source bitmap.
        cropRectInImage.top = cropRectInImage.top.coerceIn(0f, sourceBitmap.height.toFloat())
        cropRectInImage.right = cropRectInImage.right.coerceIn(0f, sourceBitmap.width.toFloat())
        cropRectInImage.bottom = cropRectInImage.bottom.coerceIn(0f, sourceBitmap.height.toFloat())

        return try {
            Bitmap.createBitmap(
                sourceBitmap,
                cropRectInImage.left.toInt(),
                cropRectInImage.top.toInt(),
                cropRectInImage.width().toInt(),
                cropRectInImage.height().toInt()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the uncropped source itself is returned, so callers get a bitmap in every
            // case.
            sourceBitmap
        }
    }

    /**
     * Saves a bitmap to the device's gallery/photos
     *
     * @param context Android context for accessing ContentResolver
     * @param bitmap The bitmap to save
     * @param filename The name for the saved file
     * @return Uri of the saved file, or null if failed
     */
    fun saveBitmapToGallery(context: Context, bitmap: Bitmap, filename: String): Uri? {
        val resolver = context.contentResolver

        val imageUri = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            }

            else -> {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }
        }

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH and IS_PENDING exist only from Q, hence this guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                // The pending flag keeps the entry hidden from other apps until it is cleared
                // after writing.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val uri = resolver.insert(imageUri, contentValues)
            ?: return null

        return try {
            resolver.openOutputStream(uri).use { outputStream ->
                // JPEG at quality 95. A missing stream or a failed compress goes to the catch
                // below, which removes the inserted row.
                if (outputStream == null || !bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)) {
                    throw IOException("无法写入图片库")
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                resolver.update(uri, contentValues, null, null)
            }

            uri
        } catch (e: Exception) {
            e.printStackTrace()
            // Removes the inserted row so a failed write leaves no empty entry. A failure here is
            // only logged.
            try {
                resolver.delete(uri, null, null)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            null
        }
    }

    /**
     * Calculates which crop overlay or image operation mode based on touch position
     */
    fun getTouchPosition(
        x: Float,
        y: Float,
        cropRect: RectF,
        handleSize: Float
    ): CropMode {
        // The hit zone reaches touchArea on each side of a line. For example, handleSize 10 gives
        // ±20 px, a 40 px band.
        val touchArea = handleSize * 2  // Touch area around handles

        // Check corner handles first (higher priority)
        when {
            // Corners are tested before edges because their zones overlap. If the rect is smaller
            // than twice touchArea, the earlier corner (top-left first) wins.
            x in (cropRect.left - touchArea)..(cropRect.left + touchArea) &&
                    y in (cropRect.top - touchArea)..(cropRect.top + touchArea) ->
                return CropMode.RESIZE_TL
            x in (cropRect.right - touchArea)..(cropRect.right + touchArea) &&
                    y in (cropRect.top - touchArea)..(cropRect.top + touchArea) ->
                return CropMode.RESIZE_TR
            x in (cropRect.left - touchArea)..(cropRect.left + touchArea) &&
                    y in (cropRect.bottom - touchArea)..(cropRect.bottom + touchArea) ->
                return CropMode.RESIZE_BL
            x in (cropRect.right - touchArea)..(cropRect.right + touchArea) &&
                    y in (cropRect.bottom - touchArea)..(cropRect.bottom + touchArea) ->
                return CropMode.RESIZE_BR
        }

        // Check edge handles (middle of each edge)
        when {
            // Strict bounds keep the edge zones clear of the corner zones, so an edge only matches
            // between the two corners.
            x in (cropRect.left - touchArea)..(cropRect.left + touchArea) &&
                    y > cropRect.top + touchArea && y < cropRect.bottom - touchArea ->
                return CropMode.RESIZE_LEFT
            x in (cropRect.right - touchArea)..(cropRect.right + touchArea) &&
                    y > cropRect.top + touchArea && y < cropRect.bottom - touchArea ->
                return CropMode.RESIZE_RIGHT
            y in (cropRect.top - touchArea)..(cropRect.top + touchArea) &&
                    x > cropRect.left + touchArea && x < cropRect.right - touchArea ->
                return CropMode.RESIZE_TOP
            y in (cropRect.bottom - touchArea)..(cropRect.bottom + touchArea) &&
                    x > cropRect.left + touchArea && x < cropRect.right - touchArea ->
                return CropMode.RESIZE_BOTTOM
        }

        // Check if inside crop area
        if (cropRect.contains(x, y)) {
            // Reached only outside every handle band. A touch outside the rect falls through to
            // moving the image.
            return CropMode.DRAG
        }

        // Default: move image behind
        return CropMode.MOVE_IMAGE
    }

    /**
     * Enum for different crop/move operation modes
     */
    enum class CropMode {
        /**
         * getTouchPosition never returns NONE.
         */
        NONE,
        DRAG,  // Drag the crop overlay
        MOVE_IMAGE,  // Move background image
        RESIZE_LEFT,
        RESIZE_TOP,
        RESIZE_RIGHT,
        RESIZE_BOTTOM,
        RESIZE_TL,
        RESIZE_TR,
        RESIZE_BL,
        RESIZE_BR
    }
}
