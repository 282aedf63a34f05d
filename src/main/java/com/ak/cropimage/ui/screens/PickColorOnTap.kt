/*
 * Turns a tap on the displayed image into a bitmap pixel and stores that pixel's color as the
 * selected color, confirming with a toast. The mapping assumes the image is drawn at full view
 * width and centered vertically, and taps outside that rectangle are ignored.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 处理点击选择颜色；由外层使用 .pointerInput { pickColorOnTap(...) } 挂接。
 */
suspend fun PointerInputScope.pickColorOnTap(
    bitmap: Bitmap,
    context: Context,
    showProcessed: MutableState<Boolean>,
    selectedColor: MutableState<Int>
) {
    detectTapGestures(
        onTap = { tapOffset ->
            val viewWidth = size.width.toFloat()
            val viewHeight = size.height.toFloat()
            if (viewWidth <= 0f || viewHeight <= 0f) return@detectTapGestures
            try {
                val bitmapWidth = bitmap.width.toFloat()
                val bitmapHeight = bitmap.height.toFloat()
                // 图片按视图宽度缩放并垂直居中显示
                val displayHeight = viewWidth / (bitmapWidth / bitmapHeight.coerceAtLeast(1f))
                val displayTop = (viewHeight - displayHeight) / 2
                val imageRect = Rect(
                    0,
                    displayTop.toInt(),
                    viewWidth.toInt(),
                    (displayTop + displayHeight).toInt()
                )
                if (tapOffset.x < imageRect.left || tapOffset.x > imageRect.right ||
                    tapOffset.y < imageRect.top || tapOffset.y > imageRect.bottom
                ) return@detectTapGestures
                val relativeX = (tapOffset.x - imageRect.left) / imageRect.width().toFloat()
                val relativeY = (tapOffset.y - imageRect.top) / imageRect.height().toFloat()
                // Clamping keeps edge taps inside the bitmap: x 400 in that example gives 1000,
                // which is clamped to 999.
                val bitmapX = (relativeX * bitmapWidth).toInt().coerceIn(0, bitmap.width - 1)
                val bitmapY = (relativeY * bitmapHeight).toInt().coerceIn(0, bitmap.height - 1)
                val clickedColor = bitmap.getPixel(bitmapX, bitmapY)
                val alpha = Color.alpha(clickedColor)
                val red = Color.red(clickedColor)
                val green = Color.green(clickedColor)
                val blue = Color.blue(clickedColor)
                // Fully transparent pixels are refused only in the processed view, and on the
                // source image any alpha is accepted.
                if (showProcessed.value && alpha == 0) {
                    Toast.makeText(context, "选中的区域是透明的", Toast.LENGTH_SHORT).show()
                } else {
                    selectedColor.value = clickedColor
                    Toast.makeText(context, "已选颜色: RGB($red, $green, $blue)", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "选择颜色时出错", Toast.LENGTH_SHORT).show()
            }
        }
    )
}
