/*
 * Shows the start button's text, which switches to the in-progress wording whenever the shared
 * isProcessing flag is true.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.LineExtractionButtonLabel(isProcessing: MutableState<Boolean>) {
    Text(
        text = if (isProcessing.value) "处理中..." else "开始处理"
    )
}
