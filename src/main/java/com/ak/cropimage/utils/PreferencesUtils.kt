/*
 * Saves and reads the cropper's settings, the last directory used, the save location, the custom
 * save path and the naming options, in one private SharedPreferences file. Each getter supplies a
 * fallback for a key that has never been written.
 */
package com.ak.cropimage.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * SharedPreferences 工具类，用于保存用户设置
 */
object PreferencesUtils {
    private const val PREFS_NAME = "cropimage_preferences"
    private const val KEY_LAST_DIRECTORY_PATH = "last_directory_path"
    private const val KEY_SAVE_LOCATION = "save_location"
    private const val KEY_CUSTOM_SAVE_PATH = "custom_save_path"
    private const val KEY_NAMING_MODE = "naming_mode"
    private const val KEY_CUSTOM_NAME = "custom_name"

    /**
     * Every call looks the file up by the same name, so all methods read and write one shared
     * store.
     */
    private fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * 保存上次使用的目录路径
     */
    fun saveLastDirectoryPath(context: Context, path: String) {
        val prefs = getPreferences(context)
        // The core-ktx edit block applies its changes asynchronously by default.
        prefs.edit {
            putString(KEY_LAST_DIRECTORY_PATH, path)
        }
    }

    /**
     * 获取上次使用的目录路径
     */
    fun getLastDirectoryPath(context: Context): String? {
        val prefs = getPreferences(context)
        // Returns null until a path has been saved.
        return prefs.getString(KEY_LAST_DIRECTORY_PATH, null)
    }

    /**
     * 保存保存位置设置
     */
    fun saveSaveLocationSettings(
        context: Context,
        saveLocation: String,
        customSavePath: String?,
        namingMode: String,
        customName: String
    ) {
        val prefs = getPreferences(context)
        // All four values go into one edit, so they are stored together.
        prefs.edit {
            putString(KEY_SAVE_LOCATION, saveLocation)
            // Passing null to putString removes the key, and getCustomSavePath then returns null.
            putString(KEY_CUSTOM_SAVE_PATH, customSavePath)
            putString(KEY_NAMING_MODE, namingMode)
            putString(KEY_CUSTOM_NAME, customName)
        }
    }

    /**
     * 获取保存位置
     */
    fun getSaveLocation(context: Context): String {
        val prefs = getPreferences(context)
        // Falls back to "PICTURES" when nothing is stored. The elvis also covers a null result
        // from getString.
        return prefs.getString(KEY_SAVE_LOCATION, "PICTURES") ?: "PICTURES"
    }

    /**
     * 获取自定义保存路径
     */
    fun getCustomSavePath(context: Context): String? {
        val prefs = getPreferences(context)
        return prefs.getString(KEY_CUSTOM_SAVE_PATH, null)
    }

    /**
     * 获取命名模式
     */
    fun getNamingMode(context: Context): String {
        val prefs = getPreferences(context)
        // Falls back to "AUTO" when no naming mode is stored.
        return prefs.getString(KEY_NAMING_MODE, "AUTO") ?: "AUTO"
    }

    /**
     * 获取自定义名称
     */
    fun getCustomName(context: Context): String {
        val prefs = getPreferences(context)
        // Returns an empty string, never null, when no custom name has been saved.
        return prefs.getString(KEY_CUSTOM_NAME, "") ?: ""
    }
}
