package com.ak.cropimage.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's theme. The screens draw light text on dark blue-grey, so the scheme is dark and text
 * without its own colour stays readable.
 */
@Composable
fun CropImageTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = darkColorScheme(), content = content)
}
