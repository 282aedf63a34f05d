/*
 * Robolectric tests of two-point measurement. The first test drives the app through the shared
 * helpers: it picks a white 200x100 PNG, finds the red and blue rings by scanning a render of the
 * screen, drags B by a screen distance scaled from the ring spacing, and checks the result dialog.
 * The second test checks the arithmetic of TwoPointMeasurementData directly. Native graphics mode
 * lets view.draw put real pixels into the bitmap for the ring scan.
 */
package com.ak.cropimage

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ak.cropimage.utils.TwoPointMeasurementData
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J6: drag point B on an image and measure the two points. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TwoPointMeasurementTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @get:Rule
    val temp = TemporaryFolder()

    /** Where a person sees the ring of the given colour: the centre of its pixels on screen. */
    private fun ringCentre(colour: Int): Offset {
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(screen)) }
        var x = 0f
        var y = 0f
        var count = 0
        for (py in 0 until screen.height) for (px in 0 until screen.width) {
            // Only exact colour matches count, so anti-aliased edge pixels in other shades are
            // left out of the average.
            if (screen.getPixel(px, py) == colour) {
                x += px
                y += py
                count++
            }
        }
        // If no pixel has the colour, count stays zero and both coordinates come out NaN from
        // float division.
        return Offset(x / count, y / count)
    }

    @Test
    fun measuresTheDraggedPoints() {
        val image = writePng(temp.root.resolve("measure.png"), 200, 100) { _, _ -> Color.WHITE }
        rule.useFolder(temp.root)
        rule.pickImage("两点测量", "选择图片", image)

        // A and B open at 30% and 70% of the width, so they stand 80 image pixels apart.
        val a = ringCentre(Color.RED)
        val b = ringCentre(Color.BLUE)
        assertEquals(a.y, b.y, 1f)
        // This gives screen pixels per image pixel: A at 60 and B at 140 on the 200-pixel width
        // differ by 80 image pixels.
        val scale = (b.x - a.x) / 80
        // B moves 20 image pixels right and 10 down.
        rule.onRoot().performTouchInput {
            down(b)
            // The two moves add up to 20 by 10 image pixels, which takes B from (140, 50) to (160,
            // 60).
            moveBy(Offset(10 * scale, 5 * scale))
            moveBy(Offset(10 * scale, 5 * scale))
            up()
        }
        rule.onNodeWithContentDescription("计算测量").performClick()

        // A stays at (60, 50), the middle of the 100-pixel height. The spacing texts are then
        // built from the points as shown, here 100 and 10.
        val (first, second) = rule.assertDialogPoints(200, 100, 60 to 50, 160 to 60)
        rule.onNodeWithText("X轴间距: ${second.first - first.first}像素", substring = true).assertIsDisplayed()
        rule.onNodeWithText("Y轴间距: ${second.second - first.second}像素", substring = true).assertIsDisplayed()
    }

    @Test
    fun deltasIgnoreTheOrderOfThePoints() {
        val forward = TwoPointMeasurementData(400, 200, point1X = 50, point1Y = 80, point2X = 20, point2Y = 200)
        val backward = TwoPointMeasurementData(400, 200, point1X = 20, point1Y = 200, point2X = 50, point2Y = 80)
        for (data in listOf(forward, backward)) {
            // The deltas are absolute differences, |50-20|=30 and |80-200|=120, so swapping the
            // points gives the same values.
            assertEquals(listOf(30, 120), listOf(data.deltaX, data.deltaY))
        }
        // These are per cents of the 400x200 size: 50/400=12.5, 80/200=40, 20/400=5 and
        // 200/200=100.
        assertEquals(listOf(12.5f, 40f, 5f, 100f), listOf(forward.point1XPercent, forward.point1YPercent, forward.point2XPercent, forward.point2YPercent))
    }
}
