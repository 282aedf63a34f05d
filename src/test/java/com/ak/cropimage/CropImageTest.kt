package com.ak.cropimage

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ak.cropimage.utils.ImageCropUtils
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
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

/** J3: pick an image, crop it with the box as it opens, save the crop. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Robolectric loops on a text field in a dialog in a window wider than 320dp.
@Config(qualifiers = "w320dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropImageTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @get:Rule
    val temp = TemporaryFolder()

    private val red = 0xFFFF0000.toInt()
    private val blue = 0xFF0000FF.toInt()

    private fun cropPickedImage() {
        val image = temp.root.resolve("framed.png")
        if (!image.exists()) {
            // A 100x80 image: a red band 5 px wide and 4 px high around a blue centre.
            writePng(image, 100, 80) { x, y -> if (x < 5 || x >= 95 || y < 4 || y >= 76) red else blue }
            rule.useFolder(temp.root)
        }
        rule.pickImage("图片裁剪", "从存储中选择图片", image)
        rule.onNodeWithContentDescription("开始裁剪").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("保存结果")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("裁剪结果").assertExists()
        rule.onNodeWithText("保存结果").performClick()
    }

    @Test
    fun cropsTheCentreAndSavesIt() {
        val imageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val saved = rule.captureFirstInsert(imageUri)

        cropPickedImage()
        // The custom location with no folder chosen is refused, and the dialog stays.
        rule.onNodeWithText("自定义位置").performClick()
        rule.onNodeWithText("保存").performClick()
        assertEquals("请先选择一个自定义文件夹", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("设备图片库").performClick()
        // A custom naming left blank falls back to the automatic name.
        rule.onNodeWithText("自定义命名").performClick()
        rule.onNodeWithText("保存").performClick()
        rule.waitForToast("保存成功")

        val insert = shadowOf(rule.activity.contentResolver).insertStatements.single()
        assertEquals(imageUri, insert.uri)
        val name = insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
        assertTrue(name, name.matches(Regex("line_extraction_\\d+\\.png")))
        val bytes = saved.toByteArray()
        val crop = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The box opens on the central 80%: 80x64 pixels, all of the centre colour.
        assertEquals(80f, crop.width.toFloat(), 1f)
        assertEquals(64f, crop.height.toFloat(), 1f)
        for (y in 0 until crop.height) for (x in 0 until crop.width) {
            val pixel = crop.getPixel(x, y)
            assertTrue("pixel ($x, $y)", Color.red(pixel) < 60 && Color.blue(pixel) > 190)
        }

        // The choices come back on the next visit.
        rule.pressBack()
        cropPickedImage()
        rule.onNode(hasText("设备图片库") and isSelected()).assertExists()
        rule.onNode(hasText("自定义命名") and isSelected()).assertExists()
    }

    @Test
    fun cropMapsTheScreenBoxToPixelsAndClampsIt() {
        val source = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        for (y in 0 until 50) for (x in 0 until 100) source.setPixel(x, y, Color.rgb(x, y, 0))
        // Image drawn at (100, 20) at twice its size.
        val inside = ImageCropUtils.cropImage(source, RectF(120f, 40f, 220f, 100f), 2f, 100f, 20f)
        assertEquals(listOf(50, 30), listOf(inside.width, inside.height))
        assertEquals(Color.rgb(10, 10, 0), inside.getPixel(0, 0))

        val overEdge = ImageCropUtils.cropImage(source, RectF(0f, 0f, 150f, 60f), 2f, 100f, 20f)
        assertEquals(listOf(25, 20), listOf(overEdge.width, overEdge.height))
        assertEquals(Color.rgb(0, 0, 0), overEdge.getPixel(0, 0))

        // A box wholly beside the image cannot be cropped: the source comes back.
        assertSame(source, ImageCropUtils.cropImage(source, RectF(0f, 0f, 50f, 50f), 2f, 100f, 20f))
    }
}
