/*
 * Lets the user pick an image, place two points on it and see a measurement in a dialog.
 * Permission state decides whether a request prompt or the main content appears. A bitmap arrives
 * on the current back stack entry's savedStateHandle under "selected_bitmap" and is wrapped in
 * TwoPointData. TwoPointMeasurementView then writes the edited points, offset and scale back
 * through onDataChanged. The calculate action maps those view coordinates into bitmap pixels and
 * builds a TwoPointMeasurementData for the dialog. Back input first drops the loaded image and
 * only pops the screen when no image is held.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ak.cropimage.navigation.Screen
import com.ak.cropimage.ui.components.TwoPointData
import com.ak.cropimage.ui.components.TwoPointMeasurementView
import com.ak.cropimage.utils.PermissionUtils
import com.ak.cropimage.utils.TwoPointMeasurementData
import com.ak.cropimage.utils.TwoPointMeasurementDialog

/**
 * Top and bottom colours of the screen's vertical background gradient.
 */
private val DarkGrayBlue = Color(0xFF1A2238)
private val DarkSlateGray = Color(0xFF2A3344)

/**
 * 两点测量界面 - 用于在两点模式下显示图片并管理测量过程
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TwoPointMeasurementScreen(navController: NavController) {
    // The gradient spans a fixed 0 to 3000 px rather than the box height, so on a shorter box the
    // bottom edge shows a colour partway between the two.
    val backgroundGradient = Brush.verticalGradient(
        colors = listOf(DarkGrayBlue, DarkSlateGray),
        startY = 0f,
        endY = 3000f
    )

    val context = LocalContext.current
    // 状态管理
    var hasPermission by remember { mutableStateOf(PermissionUtils.hasReadStoragePermission(context)) }
    // Only ever read by the content branches in the code shown; nothing here sets it to true.
    var isLoading by remember { mutableStateOf(false) }
    var twoPointData by remember { mutableStateOf<TwoPointData?>(null) }
    var measurementData by remember { mutableStateOf<TwoPointMeasurementData?>(null) }
    var showMeasurementResult by remember { mutableStateOf(false) }
    // Starts true when permission is missing, so the request component is composed on the very
    // first frame.
    var shouldRequestPermission by remember { mutableStateOf(!hasPermission) }

    // 清理状态
    DisposableEffect(Unit) {
        // Clears the image and result state when the screen leaves composition, so no bitmap is
        // held in this state afterwards.
        onDispose {
            twoPointData = null
            measurementData = null
        }
    }

    // 从导航参数获取图片数据
    val currentEntry = navController.currentBackStackEntry
    // Keyed on the current back stack entry, so it runs again whenever a different entry is
    // current at composition time.
    LaunchedEffect(currentEntry) {
        val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
        // Nothing happens when no bitmap was placed under this key.
        val bitmap = savedStateHandle?.get<Bitmap>("selected_bitmap")
        // The key is removed after use so the bitmap is consumed once. Otherwise a later rerun
        // would replace twoPointData and reset any placed points.
        if (bitmap != null) {
            // 如果有传入的图片，直接进行两点测量
            twoPointData = TwoPointData(bitmap = bitmap)
            // 移除已使用的图片
            savedStateHandle.remove<Bitmap>("selected_bitmap")
        }
    }

    // 计算测量数据
    val calculateMeasurement: () -> Unit = {
        twoPointData?.let { data ->
            data.bitmap?.let { bmp ->
                // 将UI坐标转换为真实图像坐标
                val startX = ((data.point1.x - data.offsetX) / data.scale).toInt().coerceIn(0, bmp.width)
                // Reverses the view transform with image = (view - offset) / scale, truncates,
                // then clamps to 0..height inclusive. For example, y = 250, offsetY = 50 and scale
                // = 0.5 give 400, which becomes 300 for a 300 px tall bitmap. A point above the
                // image gives a negative value and clamps to 0.
                val startY = ((data.point1.y - data.offsetY) / data.scale).toInt().coerceIn(0, bmp.height)
                val endX = ((data.point2.x - data.offsetX) / data.scale).toInt().coerceIn(0, bmp.width)
                // The upper clamp bound is the width or height itself, not width - 1 or height -
                // 1.
                val endY = ((data.point2.y - data.offsetY) / data.scale).toInt().coerceIn(0, bmp.height)

                // Each press builds a fresh result from the latest twoPointData and replaces any
                // earlier one.
                measurementData = TwoPointMeasurementData(
                    imageWidth = bmp.width,
                    imageHeight = bmp.height,
                    point1X = startX,
                    point1Y = startY,
                    point2X = endX,
                    point2Y = endY
                )
                // Shows the dialog. Dismissing it only clears this flag and keeps measurementData.
                showMeasurementResult = true
            }
        }
    }

    // 返回图片选择
    val returnToImageSelection = {
        // 重置测量状态
        twoPointData = null
        measurementData = null
        showMeasurementResult = false
    }

    // 处理返回键
    val onBackPressed: () -> Unit = {
        if (twoPointData?.bitmap != null) {
            // 如果有选中的图片，返回到图片选择状态
            returnToImageSelection()
        } else {
            // 如果没有选中的图片，返回上一界面
            navController.popBackStack()
        }
    }

    // 拦截系统返回键
    BackHandler {
        // The handler is always enabled, so system back follows the same rule as the toolbar
        // arrow.
        onBackPressed()
    }

    // 如果需要权限，显示权限请求
    if (shouldRequestPermission) {
        // Stays in composition only while the flag is true. The callback clears the flag, and a
        // denial also shows a toast.
        PermissionRequestComponent(
            onPermissionResult = { granted ->
                hasPermission = granted
                shouldRequestPermission = false
                if (!granted) {
                    // Only shown when permission is denied.
                    showToast(context, "需要存储权限才能选择图片")
                }
            }
        )
    }

    // Content is chosen in order: missing permission, then loading, then no image, then the
    // measurement view.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("两点测量") },
                navigationIcon = {
                    IconButton(onClick = onBackPressed) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    // 计算按钮
                    if (twoPointData?.bitmap != null) {
                        // Shown only once a bitmap is loaded, because calculateMeasurement does
                        // nothing without one.
                        IconButton(onClick = calculateMeasurement) {
                            Icon(Icons.Default.Calculate, contentDescription = "计算测量")
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(backgroundGradient),
            contentAlignment = Alignment.TopStart
        ) {
            // Checked first, so the other content is hidden whenever permission is missing, even
            // if an image is loaded.
            if (!hasPermission) {
                // 权限不足时显示提示
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "需要存储权限才能选择图片",
                        color = LightText,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // Setting the flag composes PermissionRequestComponent again, which triggers a
                    // new request.
                    Button(onClick = { shouldRequestPermission = true }) {
                        Text("授予权限")
                    }
                }
            } else if (isLoading) {
                // 显示加载进度
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.Center),
                    color = AccentColor
                )
            } else if (twoPointData?.bitmap == null) {
                // 没有图片时显示选择按钮
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "选择图片开始两点测量",
                        color = LightText,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    // Leaves this screen for the file selector. The launched effect above picks up
                    // a bitmap only if one is stored under "selected_bitmap" on the entry that is
                    // current afterwards.
                    Button(
                        onClick = {
                            // 导航到文件选择器
                            navController.navigate(Screen.FileSelector.route)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp)
                    ) {
                        Text("选择图片", style = MaterialTheme.typography.titleMedium)
                    }
                }
            } else {
                // 图片加载完成后的处理
                Box(modifier = Modifier.fillMaxSize()) {
                    // Each change reported by the view replaces twoPointData. That replacement
                    // holds the points, offset and scale that calculateMeasurement reads.
                    TwoPointMeasurementView(
                        bitmap = twoPointData?.bitmap,
                        modifier = Modifier.fillMaxSize(),
                        onDataChanged = { data ->
                            twoPointData = data
                        }
                    )
                }
            }
        }
    }

    // 显示测量结果
    if (showMeasurementResult && measurementData != null) {
        // The `!!` relies on the null check in the enclosing condition.
        TwoPointMeasurementDialog(
            measurementData = measurementData!!,
            onDismiss = { showMeasurementResult = false }
        )
    }
}

/**
 * 权限请求组件
 */
@Composable
private fun PermissionRequestComponent(
    onPermissionResult: (Boolean) -> Unit
) {
    // 使用 PermissionUtils 的权限请求方法
    PermissionUtils.RequestStoragePermission(onPermissionResult = onPermissionResult)
}

/**
 * Toast 显示助手
 */
private fun showToast(context: Context, message: String) {
    // Uses a short display duration.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
