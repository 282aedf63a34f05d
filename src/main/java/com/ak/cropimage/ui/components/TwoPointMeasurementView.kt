/*
 * Shows a bitmap inside a black box with two draggable marker points joined by a yellow line, and
 * lets touch gestures pan, pinch-zoom or move one point at a time. All live state sits in one
 * TwoPointData value: the bitmap, both points in container pixels, the display scale and the
 * image's top-left offset. Each change replaces that value with a copy and reports it through
 * onDataChanged. A LaunchedEffect rebuilds it when the bitmap or the measured container size
 * changes, the pointer loop updates it per gesture, and the Canvas draws only from it.
 */
package com.ak.cropimage.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.hypot
import kotlin.math.min

@Composable
fun TwoPointMeasurementView(
    bitmap: Bitmap?,
    modifier: Modifier = Modifier,
    onDataChanged: (TwoPointData) -> Unit = {}
) {
    val density = LocalDensity.current
    // Starts at zero and is filled by onSizeChanged. Until then the reset below computes scale 0,
    // and it runs again once the real size arrives.
    var containerSize by remember { mutableStateOf(Size.Zero) }

    var twoPointData by remember { mutableStateOf(TwoPointData()) }
    // Target of the current gesture: 1 moves point A, 2 moves point B, 0 pans or zooms. It is
    // chosen on touch-down and set back to 0 when every finger is up.
    var draggingPoint by remember { mutableStateOf(0) }

    // Hit radius in pixels for grabbing a point. Circles are drawn with half this radius, so the
    // touch target is twice the size of the drawn handle.
    val handleSize = with(density) { 20.dp.toPx() }

    var point1Position by remember { mutableStateOf(Offset.Zero) }
    var point2Position by remember { mutableStateOf(Offset.Zero) }
    var imageScale by remember { mutableStateOf(1f) }

    // Reset points ke tengah image saat bitmap atau ukuran container berubah
    LaunchedEffect(bitmap, containerSize) {
        bitmap?.let { bmp ->
            val imageWidth = bmp.width.toFloat()
            val imageHeight = bmp.height.toFloat()

            // Fits the whole image inside the container and leaves a 10% margin. Example:
            // container 1000x800 and image 2000x1000 give min(0.5, 0.8) * 0.9 = 0.45.
            val scale = min(
                containerSize.width / imageWidth,
                containerSize.height / imageHeight
            ) * 0.9f

            val displayWidth = imageWidth * scale
            val displayHeight = imageHeight * scale
            // Centres the scaled image. Continuing the example, the display is 900x450, so the
            // offset is (50, 175) and the points start at (320, 400) and (680, 400).
            val offsetX = (containerSize.width - displayWidth) / 2f
            val offsetY = (containerSize.height - displayHeight) / 2f

            // Point A dan B di tengah image
            val point1 = Offset(offsetX + displayWidth * 0.3f, offsetY + displayHeight * 0.5f)
            val point2 = Offset(offsetX + displayWidth * 0.7f, offsetY + displayHeight * 0.5f)

            twoPointData = TwoPointData(
                bitmap = bmp,
                point1 = point1,
                point2 = point2,
                scale = scale,
                offsetX = offsetX,
                offsetY = offsetY,
                imageWidth = imageWidth,
                imageHeight = imageHeight
            )
            // Reports the freshly reset state so the caller sees the new default points before any
            // gesture.
            onDataChanged(twoPointData)
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { size ->
                containerSize = Size(size.width.toFloat(), size.height.toFloat())
            }
            .pointerInput(Unit) {
                // One pass of this block covers a single gesture, from the first finger down until
                // every pointer is lifted.
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture start even if another handler
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    if (bitmap != null) {
                        val distToPoint1 = hypot(
                            down.position.x - twoPointData.point1.x,
                            down.position.y - twoPointData.point1.y
                        )
                        val distToPoint2 = hypot(
                            down.position.x - twoPointData.point2.x,
                            down.position.y - twoPointData.point2.y
                        )

                        // Point A is tested first, so when both handles are within reach of the
                        // touch, A is picked.
                        draggingPoint = when {
                            distToPoint1 < handleSize -> 1 // Point A
                            distToPoint2 < handleSize -> 2 // Point B
                            else -> 0 // Move/Pan/Zoom
                        }
                    }

                    // Each pointer event is classified by how many pointers are still pressed, so
                    // a gesture can switch between zoom and one-finger handling midway.
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.count { it.pressed }

                        when {
                            // Two fingers: Zoom
                            pressed >= 2 -> {
                                if (bitmap != null) {
                                    // A second finger cancels any point drag. Because
                                    // draggingPoint stays 0, the finger left after lifting one
                                    // pans the image instead of moving a point.
                                    draggingPoint = 0
                                    val zoom = event.calculateZoom()
                                    val centroid = event.calculateCentroid(useCurrent = true)

                                    if (zoom != 1f) {
                                        // The new scale is limited to the range 0.1 to 10, so
                                        // pinches past either bound stop changing the zoom.
                                        val newScale = (twoPointData.scale * zoom).coerceIn(0.1f, 10f)

                                        // Converts the pinch centroid to image pixels so it stays
                                        // fixed on screen. Example: offsetX 50, scale 0.45 and
                                        // centroid x 500 give image x 1000. With zoom 2, newScale
                                        // is 0.9 and newOffsetX is 500 − 1000 × 0.9 = −400, which
                                        // keeps image x 1000 at screen x 500.
                                        val centroidImageX = (centroid.x - twoPointData.offsetX) / twoPointData.scale
                                        val centroidImageY = (centroid.y - twoPointData.offsetY) / twoPointData.scale

                                        val newOffsetX = centroid.x - centroidImageX * newScale
                                        val newOffsetY = centroid.y - centroidImageY * newScale

                                        // Update points juga
                                        val p1ImageX = (twoPointData.point1.x - twoPointData.offsetX) / twoPointData.scale
                                        // The points are stored in screen pixels, so each one goes
                                        // through the same screen-to-image-to-screen mapping. This
                                        // keeps it on the same image pixel after the zoom.
                                        val p1ImageY = (twoPointData.point1.y - twoPointData.offsetY) / twoPointData.scale
                                        val p2ImageX = (twoPointData.point2.x - twoPointData.offsetX) / twoPointData.scale
                                        val p2ImageY = (twoPointData.point2.y - twoPointData.offsetY) / twoPointData.scale

                                        twoPointData = twoPointData.copy(
                                            point1 = Offset(
                                                newOffsetX + p1ImageX * newScale,
                                                newOffsetY + p1ImageY * newScale
                                            ),
                                            point2 = Offset(
                                                newOffsetX + p2ImageX * newScale,
                                                newOffsetY + p2ImageY * newScale
                                            ),
                                            scale = newScale,
                                            offsetX = newOffsetX,
                                            offsetY = newOffsetY
                                        )
                                        onDataChanged(twoPointData)
                                    }
                                    // All changes are consumed even when zoom is exactly 1, so
                                    // two-finger movement never reaches other handlers.
                                    event.changes.forEach { it.consume() }
                                }
                            }
                            // One finger: Drag point or pan
                            pressed == 1 && bitmap != null -> {
                                // Only the first change is read. If that pointer is the one
                                // lifting in this event, the pressed check below skips the frame.
                                val change = event.changes.first()
                                if (change.pressed) {
                                    // The movement since the previous event, in screen pixels.
                                    // Points are not clamped, so they can be dragged past the
                                    // image edges.
                                    val delta = change.position - change.previousPosition

                                    when (draggingPoint) {
                                        1 -> {
                                            val newPoint1 = Offset(
                                                twoPointData.point1.x + delta.x,
                                                twoPointData.point1.y + delta.y
                                            )
                                            twoPointData = twoPointData.copy(point1 = newPoint1)
                                            onDataChanged(twoPointData)
                                            change.consume()
                                        }
                                        2 -> {
                                            val newPoint2 = Offset(
                                                twoPointData.point2.x + delta.x,
                                                twoPointData.point2.y + delta.y
                                            )
                                            twoPointData = twoPointData.copy(point2 = newPoint2)
                                            onDataChanged(twoPointData)
                                            change.consume()
                                        }
                                        0 -> {
                                            // Panning shifts the image offset and both points by
                                            // the same delta, so each point stays over the same
                                            // image pixel.
                                            val newOffsetX = twoPointData.offsetX + delta.x
                                            val newOffsetY = twoPointData.offsetY + delta.y

                                            // Move all points juga
                                            twoPointData = twoPointData.copy(
                                                point1 = Offset(
                                                    twoPointData.point1.x + delta.x,
                                                    twoPointData.point1.y + delta.y
                                                ),
                                                point2 = Offset(
                                                    twoPointData.point2.x + delta.x,
                                                    twoPointData.point2.y + delta.y
                                                ),
                                                offsetX = newOffsetX,
                                                offsetY = newOffsetY
                                            )
                                            onDataChanged(twoPointData)
                                            change.consume()
                                        }
                                    }
                                }
                            }
                        }
                    } while (event.changes.any { it.pressed })

                    // Clears the target so the next gesture starts by testing the handles again.
                    draggingPoint = 0
                }
            }
    ) {
        // Redraws whenever twoPointData changes, because it reads that state directly.
        Canvas(modifier = Modifier.fillMaxSize()) {
            bitmap?.let { bmp ->
                if (!bmp.isRecycled) {
                    // Draws at the current scale. The offset is truncated to whole pixels while
                    // the points stay fractional, so the image and the markers can differ by under
                    // one pixel.
                    val displayWidth = bmp.width * twoPointData.scale
                    val displayHeight = bmp.height * twoPointData.scale

                    drawImage(
                        image = bmp.asImageBitmap(),
                        dstOffset = IntOffset(
                            twoPointData.offsetX.toInt(),
                            twoPointData.offsetY.toInt()
                        ),
                        dstSize = IntSize(
                            displayWidth.toInt(),
                            displayHeight.toInt()
                        )
                    )

                    // Draw line dari point A ke B
                    drawLine(
                        color = Color.Yellow,
                        start = twoPointData.point1,
                        end = twoPointData.point2,
                        strokeWidth = 3f
                    )

                    // Draw Point A (merah)
                    drawCircle(
                        color = Color.Red,
                        radius = handleSize / 2,
                        center = twoPointData.point1,
                        style = Stroke(width = 3f)
                    )
                    // The translucent fill is drawn after the red outline, so it lies over the
                    // outline's inner half.
                    drawCircle(
                        color = Color.Red.copy(alpha = 0.3f),
                        radius = handleSize / 2,
                        center = twoPointData.point1
                    )

                    // Draw Point B (biru)
                    drawCircle(
                        color = Color.Blue,
                        radius = handleSize / 2,
                        center = twoPointData.point2,
                        style = Stroke(width = 3f)
                    )
                    // Same outline-then-fill order for point B, in blue.
                    drawCircle(
                        color = Color.Blue.copy(alpha = 0.3f),
                        radius = handleSize / 2,
                        center = twoPointData.point2
                    )
                }
            }
        }
    }
}
