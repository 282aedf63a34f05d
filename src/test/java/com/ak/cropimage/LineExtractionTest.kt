/*
 * Tests the line-extraction tool end to end and in its parts. The UI test picks a 40x20 image with
 * two lines, samples colours by tapping single pixels, and extracts with tolerance 0.1. It then
 * checks the gallery insert name, path, toast and every decoded pixel. The unit tests pin the
 * tolerance boundary of LineExtractionUtils.extractLines and the naming rules of FileNamingConfig.
 */
package com.ak.cropimage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.ak.cropimage.ui.screens.LineExtractionScreen.FileNamingConfig
import com.ak.cropimage.ui.screens.LineExtractionScreen.LineExtractionUtils
import com.ak.cropimage.ui.screens.LineExtractionScreen.NamingMode
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** J4: pick a colour on the image, extract its lines, save the result. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LineExtractionTest {

    /**
     * Effects launched by the screens run on Dispatchers.Main, which the test's idling waits
     * cover.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /**
     * Holds the generated PNG and is removed after each test.
     */
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * The colour label shows this as RGB(0, 170, 0), which the assertions below expect.
     */
    private val green = 0xFF00AA00.toInt()
    private val white = 0xFFFFFFFF.toInt()

    // 40x20: a vertical line at x 8..9 and a horizontal one at y 14..15, green on white.
    private fun onLine(x: Int, y: Int) = x in 8..9 || y in 14..15

    /** Taps pixel (x, y) of the shown 40x20 image, which fills the width less 16dp each side. */
    private fun tapPixel(x: Int, y: Int) {
        rule.onNode(hasScrollAction()).performTouchInput {
            val inset = 16.dp.toPx()
            // Pixel size in px is the node's width less both insets, divided by 40 columns. On
            // this 320dp screen that is (320 - 32) / 40 = 7.2dp per image pixel.
            val pixel = (width - 2 * inset) / 40
            // The +0.5 aims at the pixel's centre. y uses the same inset and scale as x, which
            // holds only while the image scales evenly from the top-left inset.
            click(Offset(inset + (x + 0.5f) * pixel, inset + (y + 0.5f) * pixel))
        }
        // Lets the colour label recompose before the caller asserts on it.
        rule.waitForIdle()
    }

    @Test
    fun picksTheLineColourExtractsAndSaves() {
        // Registered before any save, so the bytes of the one insert are captured.
        val saved = rule.captureFirstInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val image = writePng(temp.root.resolve("lines.png"), 40, 20) { x, y -> if (onLine(x, y)) green else white }
        rule.useFolder(temp.root)
        // Opens the tool from its home button and picks the file through the selector.
        rule.pickImage("图片处理", "选择图片", image)

        // Taps land on the pixel under the finger: the background, then the horizontal line.
        tapPixel(4, 4)
        rule.onNodeWithText("RGB(255, 255, 255)").assertIsDisplayed()
        // Pixel (20, 14) lies on the horizontal line and away from the vertical one at x 8..9, so
        // only the line colour can be read.
        tapPixel(20, 14)
        rule.onNodeWithText("RGB(0, 170, 0)").assertIsDisplayed()
        // The slider is found by its SetProgress action and set straight to 0.1, which avoids
        // dragging.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.1f) }
        rule.onNodeWithText("颜色容差: 0.10").assertIsDisplayed()
        rule.onNodeWithText("提取线条").performClick()
        // This label appears only once the extracted result is on screen.
        rule.waitForText("更改位置")

        // On the result, a transparent pixel is refused and the colour stays.
        tapPixel(4, 4)
        // (4, 4) was white and has been cleared, so the tap finds nothing to sample.
        assertEquals("选中的区域是透明的", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("RGB(0, 170, 0)").assertIsDisplayed()

        rule.onNodeWithText("保存").performClick()
        // The first 保存 opens the dialog; this one is the dialog's own button, told apart by its
        // dialog ancestor.
        rule.onNode(hasText("保存") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(10_000) {
            // Idling inside the wait lets the save work progress between checks of the toast.
            rule.waitForIdle()
            ShadowToast.getTextOfLatestToast().startsWith("图片已保存到相册")
        }

        // single() also fails if the save inserted more or fewer than one row.
        val values = shadowOf(rule.activity.contentResolver).insertStatements.single().contentValues
        val name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        assertTrue(name, name.matches(Regex("line_extraction_\\d+\\.png")))
        assertEquals("Pictures/LineExtraction", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("图片已保存到相册: LineExtraction/$name", ShadowToast.getTextOfLatestToast())
        val bytes = saved.toByteArray()
        val result = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        for (y in 0 until 20) for (x in 0 until 40) {
            // White is sqrt(255² + 85² + 255²) ≈ 370.5 from green, far beyond 44.17, so each white
            // pixel must come back transparent while the line pixels stay exact.
            assertEquals("pixel ($x, $y)", if (onLine(x, y)) green else Color.TRANSPARENT, result.getPixel(x, y))
        }
    }

    @Test
    fun extractionKeepsPixelsWithinTheToleranceOnly() {
        // Against black, 0.1 of the largest distance (441.67) is 44.17.
        val source = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888)
        source.setPixel(0, 0, Color.rgb(44, 0, 0))
        source.setPixel(1, 0, Color.rgb(45, 0, 0))
        source.setPixel(2, 0, Color.rgb(20, 20, 20))
        // The distance is Euclidean over RGB. (44, 0, 0) is 44 from black and kept, (45, 0, 0) is
        // 45 and dropped, and (20, 20, 20) is about 34.6 and kept, although each of its channels
        // also differs from black.
        val result = LineExtractionUtils.extractLines(source, Color.BLACK, 0.1f)
        assertEquals(Color.rgb(44, 0, 0), result.getPixel(0, 0))
        assertEquals(Color.TRANSPARENT, result.getPixel(1, 0))
        assertEquals(Color.rgb(20, 20, 20), result.getPixel(2, 0))
    }

    @Test
    fun fileNamesFollowTheNamingMode() {
        val automatic = Regex("line_extraction_\\d+\\.png")
        // AUTO ignores the custom text entirely.
        assertTrue(FileNamingConfig(NamingMode.AUTO, "ignored").generateFileName().matches(automatic))
        // The custom text is trimmed and .png is appended.
        assertEquals("plan.png", FileNamingConfig(NamingMode.CUSTOM, " plan ").generateFileName())
        // An existing .png extension, in any case, is kept as typed with no second suffix.
        assertEquals("Plan.PNG", FileNamingConfig(NamingMode.CUSTOM, "Plan.PNG").generateFileName())
        // Custom text that is blank after trimming falls back to the automatic name.
        assertTrue(FileNamingConfig(NamingMode.CUSTOM, "  ").generateFileName().matches(automatic))
    }
}
