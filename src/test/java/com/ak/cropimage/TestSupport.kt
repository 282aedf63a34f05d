package com.ak.cropimage

import android.Manifest
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.ak.cropimage.utils.PreferencesUtils
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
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

/** Collects what the app writes to the first row that it inserts into a MediaStore collection. */
fun MainRule.captureFirstInsert(collection: Uri): ByteArrayOutputStream {
    val saved = ByteArrayOutputStream()
    val resolver = shadowOf(activity.contentResolver)
    resolver.setNextDatabaseIdForInserts(0)
    resolver.registerOutputStream(Uri.withAppendedPath(collection, "1"), saved)
    return saved
}

/** From the home screen: opens the tool, then its picker's file selector, and taps the image. */
fun MainRule.pickImage(tool: String, picker: String, image: File) {
    onNodeWithText(tool).performClick()
    onNodeWithText(picker).performClick()
    waitForText(image.name)
    onNodeWithText(image.name).performClick()
    waitForText(image.name, present = false)
}

/**
 * Checks the result dialog: the image size, and each "X:a% x像素 Y:b% y像素" point within a pixel
 * of the expected one (the box or points sit at float screen positions) with its per cents.
 * Returns the points as shown.
 */
fun MainRule.assertDialogPoints(width: Int, height: Int, vararg expected: Pair<Int, Int>): List<Pair<Int, Int>> {
    val shown = onNodeWithText("原图尺寸", substring = true).assertIsDisplayed()
        .fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    assertEquals("原图尺寸: $width x $height", shown.lines().first())
    val points = Regex("""X:([\d.]+)% (\d+)像素 Y:([\d.]+)% (\d+)像素""").findAll(shown).map { it.destructured }.toList()
    assertEquals(expected.size, points.size)
    return points.zip(expected).map { (point, pixels) ->
        val (xPercent, x, yPercent, y) = point
        assertEquals(pixels.first.toFloat(), x.toFloat(), 1f)
        assertEquals(pixels.second.toFloat(), y.toFloat(), 1f)
        assertEquals("%.2f".format(x.toFloat() / width * 100), xPercent)
        assertEquals("%.2f".format(y.toFloat() / height * 100), yPercent)
        Pair(x.toInt(), y.toInt())
    }
}

fun MainRule.pressBack() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
