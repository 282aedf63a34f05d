/*
 * Lets the user pick an image, adjust a crop rectangle over it and read that rectangle back as
 * pixel coordinates in the source bitmap. The picked bitmap arrives from the file-selector screen
 * through the back stack entry's saved state and is wrapped in CropData, which ImageCropperView
 * keeps replacing as the user drags. The check action turns the latest CropData into ROIData and
 * opens ROIDataDialog. Storage permission is checked before any of this, and back navigation first
 * clears a loaded image before it leaves the screen.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.ak.cropimage.model.CropData
import com.ak.cropimage.navigation.Screen
import com.ak.cropimage.ui.components.ImageCropperView
import com.ak.cropimage.utils.PermissionUtils
import com.ak.cropimage.utils.ROIData
import com.ak.cropimage.utils.ROIDataDialog

// Custom colors
private val DarkGrayBlue = Color(0xFF1A2238)
/**
 * Together with DarkGrayBlue, this sets the two end colors of the vertical background gradient
 * drawn behind the content.
 */
private val DarkSlateGray = Color(0xFF2A3344)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ROIDataScreen(
    navController: NavController
) {
    // The gradient spans a fixed 0 to 3000 px range, not the measured height of the box.
    val gradientBackground = Brush.verticalGradient(
        colors = listOf(
            DarkGrayBlue,
            DarkSlateGray
        ),
        startY = 0f,
        endY = 3000f
    )
    val context = LocalContext.current
    // Permission is read once on first composition; after that it changes only through the request
    // callback below.
    var hasPermission by remember { mutableStateOf(PermissionUtils.hasReadStoragePermission(context)) }
    var isLoading by remember { mutableStateOf(false) }
    // A non-null bitmap in cropData decides three things: whether the cropper or the pick prompt
    // is shown, whether the check action appears, and what back does.
    var cropData by remember { mutableStateOf<CropData?>(null) }
    
    var roiData by remember { mutableStateOf<ROIData?>(null) }
    var showROIDialog by remember { mutableStateOf(false) }

    // 清理资源
    DisposableEffect(Unit) {
        // Dropping the bitmap and ROI references when the screen leaves composition keeps them
        // from outliving it.
        onDispose {
            cropData = null
            roiData = null
        }
    }

    // 处理从选择器返回的结果
    val currentEntry = navController.currentBackStackEntry
    
    // Keyed on the current back stack entry, so this reruns when navigation changes that entry,
    // such as returning from the file selector.
    LaunchedEffect(currentEntry) {
        val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
        // The key is removed after being read, so a later rerun does not rebuild CropData and
        // reset a crop the user has already adjusted.
        savedStateHandle?.get<Bitmap>("selected_bitmap")?.let { bitmap ->
            cropData = CropData(bitmap)
            // 清除已处理的图片
            savedStateHandle?.remove<Bitmap>("selected_bitmap")
        }
    }

    // 计算裁切区域的数据
    val calculateROI: () -> Unit = {
        cropData?.let { data ->
            data.bitmap?.let { bitmap ->
                val roiX = ((data.cropRect.left - data.offsetX) / data.scale).toInt().coerceIn(0, bitmap.width)
                // Each coordinate maps the on-screen crop rectangle back to bitmap pixels by
                // subtracting the display offset and dividing by the display scale. For example,
                // left 300, offsetX 100 and scale 2 give x 100; toInt truncates, and the result is
                // clamped into the bitmap.
                val roiY = ((data.cropRect.top - data.offsetY) / data.scale).toInt().coerceIn(0, bitmap.height)
                // Width and height are clamped to the space left after the origin, so the ROI
                // stays inside the image. For example, bitmap width 250, roiX 100 and scaled width
                // 200 give 150.
                val roiWidth = (data.cropRect.width() / data.scale).toInt().coerceIn(0, bitmap.width - roiX)
                val roiHeight = (data.cropRect.height() / data.scale).toInt().coerceIn(0, bitmap.height - roiY)

                // roiData is assigned before showROIDialog is set, so the dialog guard at the end
                // already sees non-null data.
                roiData = ROIData(
                    imageWidth = bitmap.width,
                    imageHeight = bitmap.height,
                    x = roiX,
                    y = roiY,
                    width = roiWidth,
                    height = roiHeight
                )
                showROIDialog = true
            }
        }
    }

    // Clearing all three values sends the content back to the pick prompt and closes any open
    // dialog.
    val returnToImageSelection = {
        cropData = null
        roiData = null
        showROIDialog = false
    }

    // The system back button follows the same two-step rule as the top bar arrow: first unload the
    // image, then pop the screen.
    BackHandler {
        if (cropData?.bitmap != null) {
            returnToImageSelection()
        } else {
            navController.popBackStack()
        }
    }
    
    // Request permission if not granted
    var showPermissionRequest by remember { mutableStateOf(!hasPermission) }
    
    // The request component stays composed only while this flag is true; its callback records the
    // result and hides it, showing a toast on denial.
    if (showPermissionRequest) {
        PermissionRequestComponent(
            onPermissionResult = { granted ->
                hasPermission = granted
                showPermissionRequest = false
                if (!granted) {
                    showToast(context, "需要存储权限才能选择图片")
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (cropData?.bitmap != null) {
                                returnToImageSelection()
                            } else {
                                navController.popBackStack()
                            }
                        }
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                },
                actions = {
                    if (cropData?.bitmap != null) {
                        // The check action is offered only while a bitmap is loaded, because
                        // calculateROI does nothing without one.
                        IconButton(onClick = calculateROI) {
                            Icon(Icons.Default.Check, contentDescription = "获取ROI")
                        }
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(gradientBackground)
        ) {
            // Branches are checked in order: missing permission, then loading, then cropper versus
            // prompt.
            if (!hasPermission) {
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
                    Button(
                        onClick = {
                            // Request permission again
                            showPermissionRequest = true
                        }
                    ) {
                        Text("授予权限")
                    }
                }
            } else {
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(48.dp)
                            .align(Alignment.Center),
                        color = AccentColor
                    )
                } else {
                    if (cropData?.bitmap != null) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                        ) {
                            // Each crop change replaces cropData, so calculateROI always reads the
                            // latest rectangle, offset and scale.
                            ImageCropperView(
                                bitmap = cropData?.bitmap,
                                modifier = Modifier.fillMaxSize(),
                                onCropDataChanged = { newCropData ->
                                    cropData = newCropData
                                }
                            )
                        }
                    } else {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "选择图片开始获取ROI数据",
                                color = LightText,
                                style = MaterialTheme.typography.headlineMedium,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(24.dp))
                            // The picked image comes back through the saved state handle that the
                            // LaunchedEffect above reads.
                            Button(
                                onClick = {
                            navController.navigate(Screen.FileSelector.route)
                        },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(56.dp)
                            ) {
                                Text("文件选择器", style = MaterialTheme.typography.titleMedium)
                            }
                        }
                    }
                }
            }
        }
    }

    // Both the flag and the data are required; dismissing clears only the flag, so roiData stays
    // until the image is unloaded.
    if (showROIDialog && roiData != null) {
        ROIDataDialog(roiData = roiData!!, onDismiss = { showROIDialog = false })
    }
}

/**
 * Shows a short-duration toast with the given message.
 */
private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Delegates the storage permission request to PermissionUtils and passes its granted or denied
 * result to the caller.
 */
@Composable
private fun PermissionRequestComponent(onPermissionResult: (Boolean) -> Unit) {
    PermissionUtils.RequestStoragePermission(onPermissionResult)
}
