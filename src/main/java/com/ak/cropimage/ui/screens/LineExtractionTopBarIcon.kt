/*
 * Draws the start button's content: an accent-colored spinner while isProcessing is true,
 * otherwise an accent-colored check icon.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LineExtractionTopBarIcon(isProcessing: MutableState<Boolean>) {
    if (isProcessing.value) {
        // A 24dp size with a thin stroke keeps the spinner close to the footprint of the standard
        // icon it replaces.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = AccentColor,
            strokeWidth = 2.dp
        )
    } else {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = "开始处理",
            tint = AccentColor
        )
    }
}
