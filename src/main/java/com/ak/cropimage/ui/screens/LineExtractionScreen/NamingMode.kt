/*
 * Lists the naming choices with their UI labels; fromString restores a stored name and returns
 * AUTO when nothing matches.
 */
package com.ak.cropimage.ui.screens.LineExtractionScreen

enum class NamingMode(val displayName: String) {
    AUTO("自动生成"),
    CUSTOM("自定义命名");

    companion object {
        fun fromString(value: String): NamingMode {
            return entries.find { it.name == value } ?: AUTO
        }
    }
}
