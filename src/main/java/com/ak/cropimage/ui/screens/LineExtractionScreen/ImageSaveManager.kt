/*
 * Stores save preferences and writes a bitmap as a PNG, either into the shared
 * Pictures/LineExtraction collection through MediaStore or into a folder tree chosen through the
 * Storage Access Framework. saveProcessedImage builds the name from a FileNamingConfig and picks
 * the target by SaveLocation. Any exception from either helper ends in its catch, which shows a
 * failure toast. Success and failure toasts are posted to the main looper, so the save can be
 * called from a background thread. loadSettings and getLastNamingMode turn stored strings back
 * into enums through fromString, which falls back to a default for unknown names.
 */
package com.ak.cropimage.ui.screens.LineExtractionScreen

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.widget.Toast
import com.ak.cropimage.utils.PreferencesUtils
import java.io.IOException

object ImageSaveManager {

    fun saveSettings(
        context: Context,
        saveLocation: SaveLocation,
        customPath: Uri?,
        namingMode: NamingMode
    ) {
        // Enums are stored by their name so that fromString can restore them later; a null
        // customPath is stored as null, and the last argument is always an empty string.
        PreferencesUtils.saveSaveLocationSettings(
            context,
            saveLocation.name,
            customPath?.toString(),
            namingMode.name,
            ""
        )
    }

    fun loadSettings(context: Context): Pair<SaveLocation, Uri?> {
        val locationName = PreferencesUtils.getSaveLocation(context)
        val saveLocation = SaveLocation.fromString(locationName)
        val customPathString = PreferencesUtils.getCustomSavePath(context)
        // With no stored path this stays null, and the CUSTOM branch of saveProcessedImage then
        // writes nothing.
        val customPath = customPathString?.let { Uri.parse(it) }
        return Pair(saveLocation, customPath)
    }

    fun getLastNamingMode(context: Context): NamingMode {
        val modeName = PreferencesUtils.getNamingMode(context)
        return NamingMode.fromString(modeName)
    }

    fun saveProcessedImage(
        bitmap: Bitmap,
        context: Context,
        saveLocation: SaveLocation,
        customPath: Uri?,
        namingConfig: FileNamingConfig = FileNamingConfig()
    ) {
        try {
            val fileName = namingConfig.generateFileName()

            when (saveLocation) {
                SaveLocation.PICTURES -> {
                    saveToMediaStore(bitmap, fileName, context)
                }

                SaveLocation.CUSTOM -> {
                    // With no folder chosen, nothing is written and no toast appears.
                    if (customPath != null) {
                        saveToCustomLocation(bitmap, fileName, customPath, context)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Toasts must be shown on the main thread, and this catch may run on whatever thread
            // called the save.
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun saveToMediaStore(bitmap: Bitmap, fileName: String, context: Context) {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            // RELATIVE_PATH and IS_PENDING exist only from API 29. IS_PENDING = 1 keeps other apps
            // from seeing the half-written image until the update further down clears it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/LineExtraction"
                )
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val contentResolver = context.contentResolver
        // insert can return null, in which case the let block is skipped and no file, error or
        // toast results.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        uri?.let {
            // A failed write removes the inserted row and goes on to saveProcessedImage's error
            // toast, so no empty entry is left behind.
            try {
                val outputStream = contentResolver.openOutputStream(it)
                // use closes the stream even if compress throws. written is null when no stream
                // was opened and false when compress fails, so the check below catches both cases.
                // PNG is lossless, so the quality value 100 has no effect.
                val written = outputStream?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                if (written != true) throw IOException("无法写入图片库")
            } catch (e: Exception) {
                contentResolver.delete(it, null, null)
                throw e
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The values are cleared so that only IS_PENDING = 0 is sent, which publishes the
                // finished image.
                contentValues.clear()
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(it, contentValues, null, null)
            }

            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "图片已保存到相册: LineExtraction/$fileName", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun saveToCustomLocation(bitmap: Bitmap, fileName: String, uri: Uri, context: Context) {
        try {
            // 对于自定义位置，我们使用 Storage Access Framework
            val documentUri = DocumentsContract.buildDocumentUriUsingTree(
                uri,
                DocumentsContract.getTreeDocumentId(uri) + "/" + fileName
            )

            // The child document ID is the tree ID plus "/" and the name; if opening it throws or
            // nothing is written, the catch creates the document instead.
            val outputStream = context.contentResolver.openOutputStream(documentUri)
            // This uses the same written check as the MediaStore path; the IOException it throws
            // also lands in the catch below, which then tries createDocument.
            val written = outputStream?.use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            if (written != true) throw IOException("无法写入所选文件夹")

            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context, "图片已保存到自定义位置: $fileName", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // 如果直接写入失败，使用 createDocument
            val parentUri = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))

            val fileUri = DocumentsContract.createDocument(
                context.contentResolver,
                parentUri,
                "image/png",
                fileName
            )

            // If createDocument returns null, the fallback writes nothing and shows no toast.
            // Exceptions raised in this block reach saveProcessedImage's catch.
            fileUri?.let {
                val outputStream = context.contentResolver.openOutputStream(it)
                val written = outputStream?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                if (written != true) throw IOException("无法写入所选文件夹")

                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(context, "图片已保存到自定义位置: $fileName", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    fun getSaveLocationDisplayText(
        location: SaveLocation,
        customPath: Uri?,
        context: Context
    ): String {
        return when (location) {
            SaveLocation.PICTURES -> {
                "设备图片库 (" +
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            "Pictures/LineExtraction"
                        } else {
                            // Before API 29 the text shows the absolute public Pictures directory
                            // with /LineExtraction appended.
                            Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES
                            ).path + "/LineExtraction"
                        } + ")"
            }

            SaveLocation.CUSTOM -> {
                getCustomPathDisplayName(customPath, context)
            }
        }
    }

    private fun getCustomPathDisplayName(uri: Uri?, context: Context): String {
        return if (uri == null) {
            "未选择文件夹"
        } else {
            try {
                // For a tree segment such as "primary:DCIM/Lines", the part after the last ":"
                // gives "DCIM/Lines"; a segment without ":" is shown unchanged.
                val pathSegment = uri.lastPathSegment
                if (!pathSegment.isNullOrEmpty()) {
                    // 尝试获取更友好的文件夹名称
                    if (pathSegment.contains(":")) {
                        val parts = pathSegment.split(":")
                        parts.last()
                    } else {
                        pathSegment
                    }
                } else {
                    "已选择文件夹"
                }
            } catch (e: Exception) {
                "已选择文件夹"
            }
        }
    }
}
