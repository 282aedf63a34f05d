/*
 * Lists the save targets with a UI label and a description; fromString restores a stored name and
 * returns PICTURES for any value that matches no entry.
 */
package com.ak.cropimage.ui.screens.LineExtractionScreen

enum class SaveLocation(val displayName: String, val description: String) {
    PICTURES("设备图片库", "保存到系统相册的 Pictures/LineExtraction 文件夹"),
    CUSTOM("自定义位置", "选择一个自定义文件夹保存");

    companion object {
        fun fromString(value: String): SaveLocation {
            return entries.find { it.name == value } ?: PICTURES
        }
    }
}
