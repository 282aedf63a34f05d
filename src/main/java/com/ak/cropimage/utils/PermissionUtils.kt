/*
 * Checks, requests and re-requests the permission needed to read images from shared storage, and
 * picks READ_MEDIA_IMAGES on API 33 and above or READ_EXTERNAL_STORAGE below. The composable
 * requests the permission as soon as it enters composition. After two answered requests still
 * leave the permission missing, it shows a prompt that opens this app's system settings page.
 * Results from the dialog and from the settings page both reach the caller through
 * onPermissionResult.
 */
package com.ak.cropimage.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

object PermissionUtils {

    /**
     * 检查是否有读取存储的权限
     */
    fun hasReadStoragePermission(context: Context): Boolean {
        // Both API 33+ branches check READ_MEDIA_IMAGES, the same permission
        // getReadStoragePermissions returns, so the permission checked matches the one requested.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_IMAGES
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            // Android 12-
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * 获取权限数组
     */
    fun getReadStoragePermissions(): Array<String> {
        // The single permission is wrapped in an array because the launcher uses the
        // RequestMultiplePermissions contract.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            // Android 12-
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    /**
     * 请求权限的可组合函数
     */
    @Composable
    fun RequestStoragePermission(
        onPermissionResult: (Boolean) -> Unit
    ) {
        val context = LocalContext.current
        // Starts false even if the permission is already granted, so the first composition always
        // launches a request. rememberSaveable keeps both values across configuration changes.
        val hasPermissionState = rememberSaveable { mutableStateOf(false) }
        // Counts answered permission requests, granted or denied.
        val requestCountState = rememberSaveable { mutableStateOf(0) }

        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { permissions ->
            val allGranted = permissions.values.all { it }
            // all() on an empty result map yields true, so an empty result is reported as granted.
            hasPermissionState.value = allGranted
            // Bumping the count re-keys the LaunchedEffect below. After the first denial the count
            // is 1 and the request fires again. After the second denial the count is 2 and the
            // settings prompt replaces it.
            requestCountState.value += 1
            onPermissionResult(allGranted)
        }

        // The activity result is ignored. The permission is re-checked directly, and the count is
        // left unchanged, so a still-missing permission keeps the prompt on screen.
        val settingsLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.StartActivityForResult()
        ) {
            // 从设置页面返回后检查权限
            val hasPermission = hasReadStoragePermission(context)
            hasPermissionState.value = hasPermission
            onPermissionResult(hasPermission)
        }

        // 多次被拒绝后显示前往设置的提示，否则直接请求权限
        if (requestCountState.value >= 2 && !hasPermissionState.value) {
            // Once the permission is granted, neither branch composes, so this composable shows
            // nothing.
            Column(
                modifier = Modifier
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "需要存储权限来选择图片，请在设置中授予权限"
                )
                Spacer(modifier = Modifier.height(16.dp))

                // The package URI points the app-details screen at this app. Launching through
                // settingsLauncher makes the return from settings trigger a fresh check.
                Button(
                    onClick = {
                        // 打开应用详情设置页
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        val uri = Uri.fromParts("package", context.packageName, null)
                        intent.data = uri
                        settingsLauncher.launch(intent)
                    }
                ) {
                    Text("前往设置")
                }
            }
        } else if (!hasPermissionState.value) {
            // Keyed on the count, so the request fires when this branch enters composition and
            // again after each denial, not on every recomposition.
            LaunchedEffect(requestCountState.value) {
                // The permission passed here matches hasReadStoragePermission for the same API
                // level.
                permissionLauncher.launch(getReadStoragePermissions())
            }
        }
    }
}
