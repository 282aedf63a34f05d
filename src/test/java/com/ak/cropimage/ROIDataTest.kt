/*
 * Checks the ROI tool. The UI test picks a 200x100 image and reads the dialog for the corners of
 * the box as it opens, then closes the dialog. The unit test pins ROIData's corner arithmetic and
 * its formatted text.
 */
package com.ak.cropimage

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ak.cropimage.utils.ROIData
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J5: the ROI of the box on an image, shown in a dialog. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ROIDataTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun showsTheBoxAsItOpens() {
        // A uniform grey is used because only the image's size matters here.
        val image = writePng(temp.root.resolve("roi.png"), 200, 100) { _, _ -> 0xFF808080.toInt() }
        rule.useFolder(temp.root)
        // Opens the tool from its home button and picks the file through the file selector.
        rule.pickImage("获取ROI数据", "文件选择器", image)
        rule.onNodeWithContentDescription("获取ROI").performClick()

        // The box opens on the central 80%: corners at 10% and 90% of each side.
        rule.assertDialogPoints(200, 100, 20 to 10, 180 to 90)

        // Closing removes the dialog text but leaves the button, so the ROI can be read again.
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("原图尺寸", substring = true).assertDoesNotExist()
        rule.onNodeWithContentDescription("获取ROI").assertIsDisplayed()
    }

    @Test
    fun cornersInPixelsAndPerCent() {
        // A box reaching the right and bottom edges of a 1000x500 image.
        val roi = ROIData(imageWidth = 1000, imageHeight = 500, x = 100, y = 50, width = 900, height = 450)
        // The bottom-right corner is origin plus size: 100 + 900 = 1000 and 50 + 450 = 500.
        assertEquals(listOf(100, 50, 1000, 500), listOf(roi.topLeftX, roi.topLeftY, roi.bottomRightX, roi.bottomRightY))
        // Each percentage is the corner over the image side, to two decimals; for example 100 /
        // 1000 gives 10.00%.
        assertEquals(
            "原图尺寸: 1000 x 500\n\n" +
                "左上角 X:10.00% 100像素 Y:10.00% 50像素\n" +
                "右下角 X:100.00% 1000像素 Y:100.00% 500像素",
            roi.toFormattedString()
        )
    }
}
