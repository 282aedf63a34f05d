/*
 * Shows the start-processing button and runs line extraction on a separate thread when it is
 * tapped. A tap sets isProcessing, the thread calls LineExtractionUtils.extractLines with the
 * source bitmap, selected color and threshold, and every outcome posts back to the main looper to
 * clear isProcessing. On success it also stores the result and sets showProcessed, which removes
 * the button.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.ak.cropimage.ui.screens.LineExtractionScreen.LineExtractionUtils

/** 顶部栏操作区：开始处理按钮。 */
@Composable
internal fun RowScope.LineExtractionTopBarActions(
    context: Context,
    sourceImage: MutableState<Bitmap?>,
    showProcessed: MutableState<Boolean>,
    isProcessing: MutableState<Boolean>,
    selectedColor: MutableState<Int>,
    colorThreshold: MutableFloatState,
    processedImage: MutableState<Bitmap?>
) {
    // The button exists only while a source image is loaded and no result is shown, so setting
    // showProcessed to true drops it.
    if (sourceImage.value != null && !showProcessed.value) {
        val onClick: () -> Unit = {
            if (!isProcessing.value) {
                isProcessing.value = true
                // 在后台线程提取线条，结果回到主线程更新状态
                Thread {
                    try {
                        val original = sourceImage.value
                        // The image may have been cleared after the tap, and the flag must still
                        // be reset or the button would stay disabled.
                        if (original == null) {
                            Handler(Looper.getMainLooper()).post {
                                isProcessing.value = false
                            }
                            return@Thread
                        }
                        val processed = LineExtractionUtils.extractLines(
                            original,
                            selectedColor.value,
                            colorThreshold.floatValue
                        )
                        // State is written back on the main thread, with the result stored before
                        // showProcessed flips.
                        Handler(Looper.getMainLooper()).post {
                            processedImage.value = processed
                            showProcessed.value = true
                            isProcessing.value = false
                        }
                    } catch (e: Exception) {
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(context, "处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            isProcessing.value = false
                        }
                        e.printStackTrace()
                    }
                }.start()
            }
        }

        IconButton(
            onClick = onClick,
            enabled = !isProcessing.value,
            content = { LineExtractionTopBarIcon(isProcessing) }
        )
    }
}
