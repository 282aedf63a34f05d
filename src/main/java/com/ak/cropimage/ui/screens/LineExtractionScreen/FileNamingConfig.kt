/*
 * Builds the PNG file name for a save: AUTO uses the current epoch milliseconds, while CUSTOM uses
 * the trimmed name and falls back to the timestamp when that name is blank.
 */
package com.ak.cropimage.ui.screens.LineExtractionScreen

data class FileNamingConfig(
    val mode: NamingMode = NamingMode.AUTO,
    val customName: String = ""
) {
    fun generateFileName(): String {
        return when (mode) {
            NamingMode.AUTO -> {
                "line_extraction_${System.currentTimeMillis()}.png"
            }

            NamingMode.CUSTOM -> {
                val name = customName.trim()
                if (name.isEmpty()) {
                    "line_extraction_${System.currentTimeMillis()}.png"
                } else {
                    // The check ignores case, so "Art.PNG" stays as it is, while " sketch "
                    // becomes "sketch.png".
                    if (name.endsWith(".png", ignoreCase = true)) {
                        name
                    } else {
                        "$name.png"
                    }
                }
            }
        }
    }
}
