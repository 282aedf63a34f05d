/*
 * Holds two pixel points within an image of known size, and derives each point's position as a
 * percentage of the image width or height. It also derives the absolute horizontal and vertical
 * distances between the two points, so swapping the points leaves those distances unchanged.
 * Values are recomputed on each read. A zero image dimension yields Infinity or NaN percentages.
 */
package com.ak.cropimage.utils

/**
 * 两点测量数据类
 * @param imageWidth 原图宽度
 * @param imageHeight 原图高度
 * @param point1X 第一个点的X坐标（像素）
 * @param point1Y 第一个点的Y坐标（像素）
 * @param point2X 第二个点的X坐标（像素）
 * @param point2Y 第二个点的Y坐标（像素）
 */
data class TwoPointMeasurementData(
    val imageWidth: Int,
    val imageHeight: Int,
    val point1X: Int,
    val point1Y: Int,
    val point2X: Int,
    val point2Y: Int
) {
    /**
     * 第一个点的X坐标（百分比）
     */
    val point1XPercent: Float get() = point1X.toFloat() / imageWidth * 100

    /**
     * 第一个点的Y坐标（百分比）
     */
    val point1YPercent: Float get() = point1Y.toFloat() / imageHeight * 100

    /**
     * 第二个点的X坐标（百分比）
     */
    val point2XPercent: Float get() = point2X.toFloat() / imageWidth * 100

    /**
     * 第二个点的Y坐标（百分比）
     */
    val point2YPercent: Float get() = point2Y.toFloat() / imageHeight * 100

    /**
     * 计算X轴间距（像素）
     */
    val deltaX: Int get() = Math.abs(point2X - point1X)

    /**
     * 计算Y轴间距（像素）
     */
    val deltaY: Int get() = Math.abs(point2Y - point1Y)

    /**
     * 格式化为字符串
     */
    fun toFormattedString(): String {
        // Builds a multi-line summary of both points and their spacing. For example, point1X=300
        // and point2X=100 with imageWidth=800 print 37.50% and 12.50%, and an X spacing of 200
        // pixels. Percentages are formatted in the default locale.
        return """
            原图尺寸: ${imageWidth} x ${imageHeight}

            第一个点 X:${String.format("%.2f", point1XPercent)}% ${point1X}像素 Y:${String.format("%.2f", point1YPercent)}% ${point1Y}像素
            第二个点 X:${String.format("%.2f", point2XPercent)}% ${point2X}像素 Y:${String.format("%.2f", point2YPercent)}% ${point2Y}像素

            X轴间距: ${deltaX}像素
            Y轴间距: ${deltaY}像素
        """.trimIndent()
    }
}
