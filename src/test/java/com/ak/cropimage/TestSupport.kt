package com.ak.cropimage

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ak.cropimage.utils.PreferencesUtils
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

typealias MainRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Writes a PNG of the given size whose pixel (x, y) has colour(x, y). */
fun writePng(file: File, width: Int, height: Int, colour: (Int, Int) -> Int): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) for (x in 0 until width) bitmap.setPixel(x, y, colour(x, y))
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Grants the storage permission and makes folder the one that the file selector opens in. */
fun MainRule.useFolder(folder: File) {
    shadowOf(activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
    PreferencesUtils.saveLastDirectoryPath(activity, folder.absolutePath)
}

fun MainRule.waitForText(text: String, present: Boolean = true) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

fun MainRule.waitForToast(text: String) = waitUntil(10_000) {
    waitForIdle()
    ShadowToast.showedToast(text)
}

/** From the home screen: opens the tool, then its picker's file selector, and taps the image. */
fun MainRule.pickImage(tool: String, picker: String, image: File) {
    onNodeWithText(tool).performClick()
    onNodeWithText(picker).performClick()
    waitForText(image.name)
    onNodeWithText(image.name).performClick()
    waitForText(image.name, present = false)
}

fun MainRule.pressBack() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
