/*
 * Shows a bitmap fitted into a black box, draws a movable and resizable crop rectangle over it,
 * and reports every change through onCropDataChanged. A single remembered CropData holds the
 * on-screen layout: where the image's top-left is drawn, how many screen pixels each bitmap pixel
 * covers, and the crop rectangle in container pixels. The LaunchedEffect builds the first layout
 * once both the bitmap and the container size are known, the pointerInput handler rewrites it, and
 * the Canvas redraws from it. In each gesture the first touch picks a CropMode through
 * ImageCropUtils.getTouchPosition. After that, one-finger moves apply that mode using deltas from
 * lastTouchPosition, and two fingers zoom the image around their centroid.
 */
package com.ak.cropimage.ui.components

import android.graphics.Bitmap
import android.graphics.RectF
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ak.cropimage.model.CropData
import com.ak.cropimage.utils.ImageCropUtils
import com.ak.cropimage.utils.ImageCropUtils.CropMode
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

private fun Offset.getDistance(): Float = hypot(x, y)

private fun getDistance(a: Offset, b: Offset): Float = hypot(a.x - b.x, a.y - b.y)

@Composable
fun ImageCropperView(
    bitmap: Bitmap?,
    modifier: Modifier = Modifier,
    onCropDataChanged: (CropData) -> Unit = {}
) {
    val density = LocalDensity.current
    // Filled by onSizeChanged below; it stays Size.Zero until the first layout pass.
    val containerSize = remember { mutableStateOf(Size.Zero) }
    // The crop rect, offsetX/offsetY and scale are all in container pixels, so the drawn image
    // spans offsetX to offsetX + width * scale, and so on for the other axis.
    val cropData = remember { mutableStateOf(CropData()) }
    // Chosen once per gesture at the first down and reset to NONE when every pointer is up, so
    // later fingers never change which edge or corner is being worked on.
    val currentMode = remember { mutableStateOf(CropMode.NONE) }
    // Holds the last position that was handled with one finger, so each move applies only the
    // delta since the previous event rather than since the first touch.
    val lastTouchPosition = remember { mutableStateOf(Offset.Zero) }
    
    // The same pixel value sets the hit area passed to getTouchPosition and the diameter of the
    // corner circles drawn at the end.
    val handleSize = with(density) { 15.dp.toPx() }
    val strokeWidth = with(density) { 2.dp.toPx() }
    
    // Keyed on both the bitmap and the container size, so any resize of the box rebuilds the
    // layout and discards the user's zoom, pan and crop rect. Before layout the size is zero,
    // scale comes out as 0, and the effect runs again once onSizeChanged reports a real size.
    LaunchedEffect(bitmap, containerSize.value) {
        bitmap?.let {
            val bitmapWidth = it.width.toFloat()
            val bitmapHeight = it.height.toFloat()
            
            // Fits the whole image and leaves a 10% margin. Example: a 2000x1000 bitmap in a
            // 1000x2000 box gives min(0.5, 2) * 0.9 = 0.45, so the image is drawn at 900x450.
            val scale = min(containerSize.value.width / bitmapWidth, containerSize.value.height / bitmapHeight) * 0.9f
            
            val scaledWidth = bitmapWidth * scale
            val scaledHeight = bitmapHeight * scale
            
            // Centres the scaled image. In the example, offsetX = (1000 - 900) / 2 = 50 and
            // offsetY = (2000 - 450) / 2 = 775.
            val offsetX = (containerSize.value.width - scaledWidth) / 2f
            val offsetY = (containerSize.value.height - scaledHeight) / 2f
            
            // Crop rect covers 80% of the scaled image, centred in the container
            val cropWidth = scaledWidth * 0.8f
            val cropHeight = scaledHeight * 0.8f
            // The rect is centred on the container, and the image is centred there too, so it
            // lands in the image's middle. In the example the 720x360 rect spans 140..860
            // horizontally and 820..1180 vertically.
            val cropRect = RectF(
                (containerSize.value.width - cropWidth) / 2f,
                (containerSize.value.height - cropHeight) / 2f,
                (containerSize.value.width + cropWidth) / 2f,
                (containerSize.value.height + cropHeight) / 2f
            )
            
            cropData.value = CropData(
                bitmap = it,
                cropRect = cropRect,
                scale = scale,
                offsetX = offsetX,
                offsetY = offsetY,
                imageWidth = bitmapWidth,
                imageHeight = bitmapHeight
            )
            onCropDataChanged(cropData.value)
        }
    }
    
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .onSizeChanged { size ->
                containerSize.value = Size(size.width.toFloat(), size.height.toFloat())
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture start even if another handler
                    // already consumed the down event.
                    val firstDown = awaitFirstDown(requireUnconsumed = false)
                    
                    // Without a bitmap the mode stays as it is, which is NONE after the previous
                    // gesture's reset.
                    bitmap?.let {
                        currentMode.value = ImageCropUtils.getTouchPosition(
                            firstDown.position.x,
                            firstDown.position.y,
                            cropData.value.cropRect,
                            handleSize
                        )
                        lastTouchPosition.value = firstDown.position
                    }
                    
                    // Runs once per pointer event until every pointer is up. Each pass is either a
                    // pinch (two or more pressed pointers) or a single-finger edit.
                    do {
                        val event = awaitPointerEvent()
                        val pointersCount = event.changes.count { it.pressed }
                        
                        // A second finger forces mode NONE. The mode is picked only at the first
                        // down, so any one-finger moves after this, within the same gesture,
                        // change nothing but lastTouchPosition.
                        if (pointersCount >= 2 && bitmap != null) {
                            currentMode.value = CropMode.NONE
                            
                            val currentPan = event.calculateCentroid(true)
                            val currentZoom = event.calculateZoom()
                            
                            // The centroid only anchors the zoom. Movement of the two fingers
                            // together does not pan the image, and an event with no zoom change
                            // leaves the layout untouched.
                            if (currentZoom != 1f) {
                                // Only when every pointer is inside the crop rect does the rect
                                // scale along with the image. Otherwise the rect keeps its screen
                                // position while the image zooms beneath it.
                                val isInsideCropRect = event.changes.all { 
                                    it.pressed && cropData.value.cropRect.contains(it.position.x, it.position.y)
                                }
                                
                                // The zoom is multiplied in on each event and kept between 0.1 and
                                // 10 screen pixels per bitmap pixel.
                                val newScale = (cropData.value.scale * currentZoom).coerceIn(0.1f, 10f)
                                
                                // Converts the centroid to bitmap coordinates under the old scale,
                                // so that the same bitmap point can be placed back under the
                                // fingers at the new scale.
                                val imgX = (currentPan.x - cropData.value.offsetX) / cropData.value.scale
                                val imgY = (currentPan.y - cropData.value.offsetY) / cropData.value.scale
                                
                                // Example: scale 2, offsetX 100 and centroid x 300 give imgX =
                                // 100. A zoom of 1.5 gives newScale 3 and newOffsetX = 300 - 100 *
                                // 3 = 0, and bitmap x 100 again lands at 0 + 300 = 300.
                                val newOffsetX = currentPan.x - imgX * newScale
                                val newOffsetY = currentPan.y - imgY * newScale
                                
                                val newCropRect = if (isInsideCropRect) {
                                    // Each edge is mapped into bitmap coordinates with the old
                                    // offset and scale, then mapped back with the new ones, so the
                                    // rect keeps covering the same part of the image.
                                    val left = (cropData.value.cropRect.left - cropData.value.offsetX) / cropData.value.scale
                                    val top = (cropData.value.cropRect.top - cropData.value.offsetY) / cropData.value.scale
                                    val right = (cropData.value.cropRect.right - cropData.value.offsetX) / cropData.value.scale
                                    val bottom = (cropData.value.cropRect.bottom - cropData.value.offsetY) / cropData.value.scale
                                    
                                    RectF(
                                        newOffsetX + left * newScale,
                                        newOffsetY + top * newScale,
                                        newOffsetX + right * newScale,
                                        newOffsetY + bottom * newScale
                                    )
                                } else {
                                    cropData.value.cropRect
                                }
                                
                                cropData.value = cropData.value.copy(
                                    scale = newScale,
                                    offsetX = newOffsetX,
                                    offsetY = newOffsetY,
                                    cropRect = newCropRect
                                )
                                onCropDataChanged(cropData.value)
                            }
                            
                            // All changes are consumed, even when the zoom was 1, so other
                            // handlers do not see the pinch.
                            event.changes.forEach { it.consume() }
                        } else if (pointersCount == 1 && bitmap != null) {
                            // If the first change belongs to a pointer that has just lifted, it is
                            // not pressed and this event is skipped.
                            val change = event.changes.first()
                            if (change.pressed) {
                                val position = change.position
                                
                                val deltaX = position.x - lastTouchPosition.value.x
                                val deltaY = position.y - lastTouchPosition.value.y
                                
                                // The edits go to a copy, so the RectF held by cropData stays
                                // unchanged until a new CropData is assigned, and each assignment
                                // gives the state a new rect instance.
                                val rect = RectF(cropData.value.cropRect)
                                
                                when (currentMode.value) {
                                    // Pans the image while the crop rect stays put. The clamps
                                    // below bound how far the image may leave the container.
                                    CropMode.MOVE_IMAGE -> {
                                        val newOffsetX = cropData.value.offsetX + deltaX
                                        val newOffsetY = cropData.value.offsetY + deltaY
                                        
                                        val scaledBitmapWidth = bitmap.width * cropData.value.scale
                                        val scaledBitmapHeight = bitmap.height * cropData.value.scale
                                        val boundaryPadding = 0.3f
                                        
                                        // Keep the image reaching at least 30% of the container in from each edge
                                        val maxX = containerSize.value.width * (1 - boundaryPadding)
                                        val minX = containerSize.value.width * boundaryPadding - scaledBitmapWidth
                                        val maxY = containerSize.value.height * (1 - boundaryPadding)
                                        val minY = containerSize.value.height * boundaryPadding - scaledBitmapHeight
                                        
                                        val constrainedOffsetX = when {
                                            newOffsetX > maxX -> maxX
                                            newOffsetX + scaledBitmapWidth < containerSize.value.width * boundaryPadding -> minX
                                            else -> newOffsetX
                                        }
                                        
                                        val constrainedOffsetY = when {
                                            newOffsetY > maxY -> maxY
                                            newOffsetY + scaledBitmapHeight < containerSize.value.height * boundaryPadding -> minY
                                            else -> newOffsetY
                                        }
                                        
                                        cropData.value = cropData.value.copy(
                                            offsetX = constrainedOffsetX,
                                            offsetY = constrainedOffsetY
                                        )
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    // Moves the whole crop rect by the finger delta and then
                                    // pushes it back inside the drawn image, keeping its size.
                                    CropMode.DRAG -> {
                                        rect.offset(deltaX, deltaY)
                                        
                                        val bitmapBounds = RectF(
                                            cropData.value.offsetX,
                                            cropData.value.offsetY,
                                            cropData.value.offsetX + bitmap.width * cropData.value.scale,
                                            cropData.value.offsetY + bitmap.height * cropData.value.scale
                                        )
                                        
                                        // The left and top checks run before the right and bottom
                                        // ones. If the rect is wider or taller than the image, the
                                        // later shift wins, and the rect's right or bottom edge
                                        // ends up aligned with the image.
                                        if (rect.left < bitmapBounds.left) rect.offset(bitmapBounds.left - rect.left, 0f)
                                        if (rect.top < bitmapBounds.top) rect.offset(0f, bitmapBounds.top - rect.top)
                                        if (rect.right > bitmapBounds.right) rect.offset(bitmapBounds.right - rect.right, 0f)
                                        if (rect.bottom > bitmapBounds.bottom) rect.offset(0f, bitmapBounds.bottom - rect.bottom)
                                        
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_LEFT -> {
                                        // Each resize moves only the named edge or edges to the
                                        // finger, and keeps the rect at least 20 px wide and high.
                                        // Example: with right at 500, a finger at x 490 sets left
                                        // to min(490, 480) = 480. Resizing is not limited to the
                                        // image bounds.
                                        rect.left = min(position.x, rect.right - 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_RIGHT -> {
                                        rect.right = max(position.x, rect.left + 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_TOP -> {
                                        rect.top = min(position.y, rect.bottom - 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_BOTTOM -> {
                                        rect.bottom = max(position.y, rect.top + 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_TL -> {
                                        rect.left = min(position.x, rect.right - 20)
                                        rect.top = min(position.y, rect.bottom - 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_TR -> {
                                        rect.right = max(position.x, rect.left + 20)
                                        rect.top = min(position.y, rect.bottom - 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_BL -> {
                                        rect.left = min(position.x, rect.right - 20)
                                        rect.bottom = max(position.y, rect.top + 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    CropMode.RESIZE_BR -> {
                                        rect.right = max(position.x, rect.left + 20)
                                        rect.bottom = max(position.y, rect.top + 20)
                                        cropData.value = cropData.value.copy(cropRect = rect)
                                        onCropDataChanged(cropData.value)
                                        change.consume()
                                    }
                                    else -> {}
                                }
                                
                                // This is updated on every one-finger event, including in mode
                                // NONE, so the next delta starts from here.
                                lastTouchPosition.value = position
                            }
                        }
                    } while (event.changes.isNotEmpty() && event.changes.any { it.pressed })
                    
                    // Clearing the mode means a stray event before the next first down cannot
                    // resume the old edit.
                    currentMode.value = CropMode.NONE
                }
            }
    ) {
        Canvas(
            modifier = Modifier.fillMaxSize()
        ) {
            bitmap?.let { bmp ->
                if (bmp.isRecycled) return@Canvas
                
                val cropRect = cropData.value.cropRect
                val scaledWidth = bmp.width * cropData.value.scale
                val scaledHeight = bmp.height * cropData.value.scale
                
                // The offset and size are truncated to whole pixels here. The crop rect and the
                // gesture maths keep fractional values, so the image can sit up to a pixel away
                // from where CropData places it.
                drawImage(
                    image = bmp.asImageBitmap(),
                    dstOffset = IntOffset(cropData.value.offsetX.toInt(), cropData.value.offsetY.toInt()),
                    dstSize = IntSize(scaledWidth.toInt(), scaledHeight.toInt())
                )
                
                // ClipOp.Difference limits the fill to the area outside this rect. Everything
                // except the crop area gets an 80% black shade, and the image shows through
                // unshaded inside the rect.
                val path = Path().apply {
                    addRect(Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom))
                }
                clipPath(path, clipOp = ClipOp.Difference) {
                    drawRect(Color.Black.copy(alpha = 0.8f))
                }
                
                // The stroke is centred on the rect's edges, so half its width falls inside the
                // crop area.
                drawRect(
                    color = Color.White,
                    topLeft = Offset(cropRect.left, cropRect.top),
                    size = Size(cropRect.width(), cropRect.height()),
                    style = Stroke(width = strokeWidth)
                )
                
                // Splits the crop area into thirds, which takes gridLines - 1 = 2 lines in each
                // direction. The rect's outline already forms the outer border.
                val gridLines = 3
                
                val cellWidth = cropRect.width() / gridLines
                val cellHeight = cropRect.height() / gridLines
                
                repeat(gridLines - 1) { i ->
                    drawLine(
                        color = Color.White.copy(alpha = 0.5f),
                        start = Offset(cropRect.left, cropRect.top + (i + 1) * cellHeight),
                        end = Offset(cropRect.right, cropRect.top + (i + 1) * cellHeight),
                        strokeWidth = 1f
                    )
                }
                
                repeat(gridLines - 1) { i ->
                    drawLine(
                        color = Color.White.copy(alpha = 0.5f),
                        start = Offset(cropRect.left + (i + 1) * cellWidth, cropRect.top),
                        end = Offset(cropRect.left + (i + 1) * cellWidth, cropRect.bottom),
                        strokeWidth = 1f
                    )
                }
                
                // One filled circle sits on each corner of the crop rect, with a radius of
                // handleSize / 2. Edges have no drawn handle.
                listOf(
                    Offset(cropRect.left, cropRect.top),
                    Offset(cropRect.right, cropRect.top),
                    Offset(cropRect.left, cropRect.bottom),
                    Offset(cropRect.right, cropRect.bottom)
                ).forEach { center ->
                    drawCircle(
                        color = Color.White,
                        radius = handleSize / 2,
                        center = center
                    )
                }
            }
        }
    }
}
