/*
 * Tests the storage permission flow, where no system dialog answers requests. lastRequest reads
 * the activity's most recent request and checks its permission. answer then feeds a grant or a
 * denial back into the activity as the system would. One test follows a tool from a denial through
 * a retry to a grant. The other shows that the request composable asks again by itself after one
 * denial and offers the settings after a second.
 */
package com.ak.cropimage

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ak.cropimage.utils.PermissionUtils
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.util.ReflectionHelpers

/** J7: a tool asks for the storage permission, and after a denial it can ask again. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class StoragePermissionTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** The permission request that the tool made, checked to ask for READ_MEDIA_IMAGES. */
    private fun lastRequest(): ShadowActivity.PermissionsRequest {
        rule.waitForIdle()
        // Each new request replaces this value, which lets assertNotSame below show that a retry
        // made a fresh request.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions)
        return request
    }

    /** Delivers the answer as the system does: the activity's pending request is cleared first. */
    private fun answer(request: ShadowActivity.PermissionsRequest, result: Int) {
        rule.runOnUiThread {
            // Clears the activity's private pending flag, so that a request made in response to
            // this answer counts as new rather than overlapping.
            ReflectionHelpers.setField(rule.activity, "mHasCurrentPermissionsRequest", false)
            // One result is given for the one permission requested.
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        }
        rule.waitForIdle()
    }

    @Test
    fun deniedThenAskedAgainAndGranted() {
        // Opening the tool without the permission is what triggers the first request.
        rule.onNodeWithText("获取ROI数据").performClick()
        val first = lastRequest()
        answer(first, PackageManager.PERMISSION_DENIED)
        rule.onNodeWithText("需要存储权限才能选择图片").assertIsDisplayed()

        rule.onNodeWithText("授予权限").performClick()
        val second = lastRequest()
        // A new request object shows the retry really asked again, rather than reusing the old
        // answer.
        assertNotSame(first, second)
        // The tool's prompt stays hidden until a grant arrives.
        rule.onNodeWithText("选择图片开始获取ROI数据").assertDoesNotExist()
        // Granted in the application before the answer, so later permission checks also see it as
        // granted.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        answer(second, PackageManager.PERMISSION_GRANTED)
        rule.onNodeWithText("选择图片开始获取ROI数据").assertIsDisplayed()
    }

    @Test
    fun asksAgainAfterADenialThenPointsToTheSettings() {
        // The request on its own, kept on screen after each answer.
        rule.runOnUiThread { rule.activity.setContent { PermissionUtils.RequestStoragePermission {} } }
        val first = lastRequest()
        answer(first, PackageManager.PERMISSION_DENIED)
        // No tap precedes this: after one denial the composable asks again by itself.
        val second = lastRequest()
        assertNotSame(first, second)
        answer(second, PackageManager.PERMISSION_DENIED)
        // After a second denial the composable stops asking and offers the settings instead.
        rule.onNodeWithText("前往设置").assertIsDisplayed()
    }
}
