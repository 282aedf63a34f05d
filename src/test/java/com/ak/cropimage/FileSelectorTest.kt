package com.ak.cropimage

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** J2: the file selector lists a folder, moves through it and hands the tapped image back. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileSelectorTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun listsMovesAndHandsBackTheTappedImage() {
        val folder = temp.newFolder("pictures")
        writePng(folder.resolve("album/inner.png"), 4, 4) { _, _ -> 0xFF00FF00.toInt() }
        val small = writePng(folder.resolve("a.png"), 4, 4) { _, _ -> 0xFFFF0000.toInt() }
        val large = writePng(folder.resolve("b.png"), 60, 40) { x, y -> (0xFF000000 + x * 4099 + y * 65011).toInt() }
        rule.useFolder(folder)

        rule.onNodeWithText("获取ROI数据").performClick()
        rule.onNodeWithText("文件选择器").performClick()
        rule.waitForText("a.png")

        // Folders come first, and each image row shows its own size and its thumbnail.
        val top = { name: String -> rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("album") < top("a.png") && top("a.png") < top("b.png"))
        rule.onNode(hasText("a.png") and hasText("${small.length()} B")).assertIsDisplayed()
        rule.onNode(hasText("b.png") and hasText("${large.length()} B")).assertIsDisplayed()
        for (name in listOf("a.png", "b.png")) {
            rule.waitUntil(10_000) {
                rule.onAllNodes(hasContentDescription("缩略图: $name"), useUnmergedTree = true)
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }

        // Into the sub-folder and back.
        rule.onNodeWithText("album").performClick()
        rule.waitForText("inner.png")
        rule.pressBack()
        rule.waitForText("a.png")
        rule.onNodeWithText("inner.png").assertDoesNotExist()

        // The tapped image comes back to the tool.
        rule.onNodeWithText("b.png").performClick()
        rule.waitForText("b.png", present = false)
        rule.onNodeWithContentDescription("获取ROI").performClick()
        rule.onNodeWithText("原图尺寸: 60 x 40", substring = true).assertIsDisplayed()
    }

    @Test
    fun aFolderOpenedWhileTheParentListsStaysOpen() {
        // A parent with many photos takes a while to list.
        val parent = temp.newFolder("camera")
        repeat(10_000) { parent.resolve("photo$it.jpg").createNewFile() }
        writePng(parent.resolve("album/trip/inner.png"), 4, 4) { _, _ -> 0xFF00FF00.toInt() }
        rule.useFolder(parent)
        rule.onNodeWithText("获取ROI数据").performClick()
        rule.onNodeWithText("文件选择器").performClick()
        rule.waitForText("album")
        rule.onNodeWithText("album").performClick()
        rule.waitForText("trip")

        // Back up, then at once into the sub-folder that is still listed.
        rule.pressBack()
        rule.onNodeWithText("trip").performClick()
        rule.waitForText("inner.png")
        // When the parent's listing ends, it does not replace the sub-folder's.
        Thread.sleep(3_000)
        rule.waitForIdle()
        rule.onNodeWithText("inner.png").assertIsDisplayed()
        rule.onNodeWithText("photo0.jpg").assertDoesNotExist()
    }
}
