/*
 * Connects the crop tool's save choices to the line-extraction save code and writes the crop
 * itself. The settings calls convert between CropSaveLocation and SaveLocation by constant name
 * and delegate the loading and storing. saveCroppedImage writes the bitmap either through
 * ImageCropUtils into the gallery, or as a new JPEG document inside a folder granted through the
 * Storage Access Framework. Because conversion goes through valueOf, each location name must exist
 * in both enums; otherwise valueOf throws IllegalArgumentException.
 */
package com.ak.cropimage.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import com.ak.cropimage.ui.screens.LineExtractionScreen.FileNamingConfig
import com.ak.cropimage.ui.screens.LineExtractionScreen.ImageSaveManager
import com.ak.cropimage.ui.screens.LineExtractionScreen.NamingMode
import com.ak.cropimage.ui.screens.LineExtractionScreen.SaveLocation
import java.io.IOException

/**
 * The constant names PICTURES and CUSTOM are what valueOf matches in SaveLocation, so renaming one
 * breaks both save and load.
 */
enum class CropSaveLocation(val displayName: String, val description: String) {
    PICTURES("设备图片库", "保存到系统相册的 Pictures 文件夹"),
    CUSTOM("自定义位置", "选择一个自定义文件夹保存")
}

/**
 * Saves crops and keeps the save choices. The choices are stored through PreferencesUtils under
 * the same names as ImageSaveManager's, whose loading and storing this reuses.
 */
object CropSaveManager {

    fun saveSettings(context: Context, saveLocation: CropSaveLocation, customPath: Uri?, namingMode: NamingMode) {
        // The location is converted by name; customPath and namingMode are stored exactly as
        // given.
        ImageSaveManager.saveSettings(context, SaveLocation.valueOf(saveLocation.name), customPath, namingMode)
    }

    fun loadSettings(context: Context): Pair<CropSaveLocation, Uri?> {
        val (saveLocation, customPath) = ImageSaveManager.loadSettings(context)
        // A stored location with no constant of the same name here makes valueOf throw instead of
        // falling back.
        return Pair(CropSaveLocation.valueOf(saveLocation.name), customPath)
    }

    fun getLastNamingMode(context: Context): NamingMode = ImageSaveManager.getLastNamingMode(context)

    /**
     * Writes the crop as JPEG to Pictures or into the chosen folder. Throws when nothing could be
     * written, so the caller reports the failure.
     */
    fun saveCroppedImage(
        context: Context,
        bitmap: Bitmap,
        saveLocation: CropSaveLocation,
        customPath: Uri?,
        namingConfig: FileNamingConfig
    ) {
        // The name comes from the naming config alone, whichever location is chosen.
        val fileName = namingConfig.generateFileName()
        when (saveLocation) {
            CropSaveLocation.PICTURES -> {
                // A null result from the gallery save becomes an IOException.
                ImageCropUtils.saveBitmapToGallery(context, bitmap, fileName)
                    ?: throw IOException("无法写入图片库")
            }

            CropSaveLocation.CUSTOM -> {
                // A missing folder raises IllegalArgumentException with this message, not
                // IOException.
                val treeUri = requireNotNull(customPath) { "未选择文件夹" }
                // createDocument needs the folder's document URI, which is built from the granted
                // tree URI and its root document id.
                val parentUri = DocumentsContract.buildDocumentUriUsingTree(
                    treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri)
                )
                // A null URI means the provider refused to create the file.
                val fileUri = DocumentsContract.createDocument(context.contentResolver, parentUri, "image/jpeg", fileName)
                    ?: throw IOException("无法在所选文件夹中创建文件")
                // written is null when no stream opens and false when compression fails at quality
                // 95; either case throws below.
                val written = context.contentResolver.openOutputStream(fileUri)?.use { stream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
                }
                if (written != true) throw IOException("无法写入所选文件夹")
            }
        }
    }

    fun getSaveLocationDisplayText(location: CropSaveLocation, customPath: Uri?, context: Context): String {
        return when (location) {
            // For example, this yields "设备图片库 (Pictures)".
            CropSaveLocation.PICTURES -> "${location.displayName} (${Environment.DIRECTORY_PICTURES})"
            // The custom folder's text reuses ImageSaveManager's wording for its CUSTOM location.
            CropSaveLocation.CUSTOM -> ImageSaveManager.getSaveLocationDisplayText(SaveLocation.CUSTOM, customPath, context)
        }
    }
}
