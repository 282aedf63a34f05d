/*
 * Runs the home screen and its four tool buttons in one pass, and writes the start screen to
 * target/screens/home.png. The storage permission is granted first so that each tool goes straight
 * to its prompt. Each loop turn opens one tool, asserts its prompt and the home title's absence,
 * then goes back and asserts the home title again.
 */
package com.ak.cropimage

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J1: the app starts on the home screen, and each of its four buttons opens its tool. Also the
 * README's start command: it leaves the home screen as drawn in target/screens/home.png.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test
    fun homeScreenOpensEachTool() {
        // Granted before any tool opens, so no permission request stands between a button and its
        // tool's prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        rule.onNodeWithText("欢迎使用图像工具集").assertIsDisplayed()
        // Drawn before any navigation, so the file shows the untouched start screen.
        saveScreen("home")

        // Button on the home screen, and what its tool shows once it has opened.
        val tools = listOf(
            "图片裁剪" to "选择图片开始裁剪",
            "图片处理" to "线条提取",
            "获取ROI数据" to "选择图片开始获取ROI数据",
            "两点测量" to "选择图片开始两点测量"
        )
        // The same home title is checked after each return, so a tool that fails to pop back fails
        // the next turn as well.
        for ((button, shown) in tools) {
            rule.onNodeWithText(button).performClick()
            rule.waitForIdle()
            rule.onNodeWithText(shown).assertIsDisplayed()
            rule.onNodeWithText("欢迎使用图像工具集").assertDoesNotExist()
            // Back goes through the activity's dispatcher on the UI thread, the same route as a
            // system back press.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            rule.waitForIdle()
            rule.onNodeWithText("欢迎使用图像工具集").assertIsDisplayed()
        }
    }

    private fun saveScreen(name: String) {
        val view = rule.activity.window.decorView
        // The bitmap matches the decor view, so the whole window is drawn, not only the Compose
        // content.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The relative path resolves against the test run's working directory.
        val file = File("target/screens/$name.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
