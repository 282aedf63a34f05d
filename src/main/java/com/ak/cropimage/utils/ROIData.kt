/*
 * Holds a rectangle given in pixels within an image of known size, and derives its top-left and
 * bottom-right corners both in pixels and as percentages of the image width and height. The
 * bottom-right corner is x + width and y + height. Every derived value is recomputed on each read.
 * A zero image width or height makes the percentage values Infinity or NaN, since the division is
 * done in Float.
 */
package com.ak.cropimage.utils

/**
 * ROI坐标数据类
 * @param imageWidth 原图宽度
 * @param imageHeight 原图高度
 * @param x 左上角X坐标（像素）
 * @param y 左上角Y坐标（像素）
 * @param width 宽度（像素）
 * @param height 高度（像素）
 */
data class ROIData(
    val imageWidth: Int,
    val imageHeight: Int,
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int
) {
    /**
     * 获取左上角X坐标（像素）
     */
    val topLeftX: Int get() = x

    /**
     * 获取左上角Y坐标（像素）
     */
    val topLeftY: Int get() = y

    /**
     * 获取右下角X坐标（像素）
     */
    val bottomRightX: Int get() = x + width

    /**
     * 获取右下角Y坐标（像素）
     */
    val bottomRightY: Int get() = y + height

    /**
     * 获取左上角X坐标（百分比）
     */
    val topLeftXPercent: Float get() = topLeftX.toFloat() / imageWidth * 100

    /**
     * 获取左上角Y坐标（百分比）
     */
    val topLeftYPercent: Float get() = topLeftY.toFloat() / imageHeight * 100

    /**
     * 获取右下角X坐标（百分比）
     */
    val bottomRightXPercent: Float get() = bottomRightX.toFloat() / imageWidth * 100

    /**
     * 获取右下角Y坐标（百分比）
     */
    val bottomRightYPercent: Float get() = bottomRightY.toFloat() / imageHeight * 100

    /**
     * 格式化为字符串
     */
    fun toFormattedString(): String {
        // Builds a multi-line summary with two decimals for each percentage. For example, x=50,
        // width=100 and imageWidth=400 give the bottom-right X as 150 pixels and 37.50%.
        // String.format uses the default locale, so the decimal separator can differ between
        // devices.
        return """
            原图尺寸: ${imageWidth} x ${imageHeight}

            左上角 X:${String.format("%.2f", topLeftXPercent)}% ${topLeftX}像素 Y:${String.format("%.2f", topLeftYPercent)}% ${topLeftY}像素
            右下角 X:${String.format("%.2f", bottomRightXPercent)}% ${bottomRightX}像素 Y:${String.format("%.2f", bottomRightYPercent)}% ${bottomRightY}像素
        """.trimIndent()
    }
}
