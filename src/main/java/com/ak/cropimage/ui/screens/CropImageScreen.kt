/*
 * Builds a composable screen for cropping one image and saving the result. A storage permission
 * gate comes first, then a photo picker while no image is loaded, then a cropper that can switch
 * to a preview of the result. A bitmap left in the current back stack entry's saved state becomes
 * the crop source. ImageCropperView reports crop changes into cropData, performCrop turns them
 * into croppedBitmap on a background dispatcher, and the save dialog writes that bitmap through
 * CropSaveManager on the IO dispatcher. All of these steps share remembered MutableState values,
 * and isCropping serves as one busy flag for both cropping and saving.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Crop
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.ak.cropimage.model.CropData
import com.ak.cropimage.ui.components.ImageCropperView
import com.ak.cropimage.ui.screens.LineExtractionScreen.FileNamingConfig
import com.ak.cropimage.utils.CropSaveLocation
import com.ak.cropimage.utils.CropSaveLocationDialog
import com.ak.cropimage.utils.CropSaveManager
import com.ak.cropimage.utils.PermissionUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Top colour of the vertical background gradient; DarkSlateGray below is the bottom colour.
 */
private val DarkGrayBlue = Color(0xFF1A2238)
private val DarkSlateGray = Color(0xFF2A3344)

/**
 * 图片裁剪屏幕
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CropImageScreen(
    navController: NavController
) {
    // 深色渐变背景
    val darkGradient = Brush.verticalGradient(
        colors = listOf(
            DarkGrayBlue,
            DarkSlateGray
        ),
        startY = 0f,
        endY = 3000f
    )
    // The save, toast, permission and settings calls below all use this context.
    val context = LocalContext.current

    // 状态管理
    val hasPermission = remember { mutableStateOf(PermissionUtils.hasReadStoragePermission(context)) }
    // Busy flag for both a crop and a save. While it is true, the reselect and save buttons are
    // disabled, and each coroutine resets it in its finally block.
    val isCropping = remember { mutableStateOf(false) }
    // Null means no image is chosen, so the photo selector is shown. Non-null switches the body to
    // the crop interface.
    val cropData = remember { mutableStateOf<CropData?>(null) }
    // Latest crop output. performCrop recycles the previous value only after this already points
    // to the new result.
    val croppedBitmap = remember { mutableStateOf<Bitmap?>(null) }
    // True shows croppedBitmap instead of the cropper. It is honoured only while croppedBitmap is
    // non-null.
    val showCropResult = remember { mutableStateOf(false) }
    // Controls whether CropSaveLocationDialog is composed at the bottom of this function.
    val showSaveDialog = remember { mutableStateOf(false) }
    
    // 加载之前保存的设置
    val (initialSaveLocation, initialSavedFolderUri) = remember { CropSaveManager.loadSettings(context) }
    // The naming mode is read with its own call, separately from the location and folder pair
    // returned by loadSettings. Both reads are remembered, so they happen once per composition of
    // this screen.
    val initialNamingMode = remember { CropSaveManager.getLastNamingMode(context) }

    // 保存位置和文件命名配置状态
    val saveLocation = remember { mutableStateOf(initialSaveLocation) }
    // Folder tree URI used when saveLocation is CUSTOM. The folder picker result replaces it.
    val selectedFolderUri = remember { mutableStateOf(initialSavedFolderUri) }
    // Only the mode is restored from settings. Every other FileNamingConfig field starts at its
    // default each time the screen opens.
    val namingConfig = remember { mutableStateOf(FileNamingConfig(mode = initialNamingMode)) }

    // 协程作用域
    val scope = rememberCoroutineScope()

    // 文件夹选择器
    val folderLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // A failed grant lands in the catch block before either state value changes, so the
            // earlier location and folder stay in effect.
            try {
                // A persistable grant keeps read and write access to the tree after restarts. The
                // stored folder URI can only be written to later if this grant succeeds.
                context.contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // The folder is set before the location becomes CUSTOM, so the saveSettings call
                // below stores both values together.
                selectedFolderUri.value = uri
                saveLocation.value = CropSaveLocation.CUSTOM
                
                // 保存设置
                CropSaveManager.saveSettings(
                    context,
                    saveLocation.value,
                    selectedFolderUri.value,
                    namingConfig.value.mode
                )
            } catch (e: SecurityException) {
                // Only a SecurityException is caught here. Any other exception from the grant or
                // the settings write is not handled in this callback.
                Toast.makeText(context, "获取文件夹权限失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 监听图片选择结果
    LaunchedEffect(navController.currentBackStackEntry) {
        // The entry is read inside the effect, and the effect restarts whenever a recomposition
        // sees a different currentBackStackEntry.
        val currentBackStackEntry = navController.currentBackStackEntry
        // If the key is absent or holds no Bitmap, the chain stops and cropData keeps its current
        // value.
        currentBackStackEntry?.savedStateHandle?.get<Bitmap>("selected_bitmap")?.let { bitmap ->
            cropData.value = CropData(bitmap = bitmap)
            // Removing the key makes the hand-off one-shot. Without it, a later restart of the
            // effect would reload the same bitmap, even after the user cleared it.
            currentBackStackEntry.savedStateHandle.remove<Bitmap>("selected_bitmap")
        }
    }

    // 开始裁剪的函数
    val performCrop: () -> Unit = {
        cropData.value?.let { data ->
            data.bitmap?.let { bitmap ->
                isCropping.value = true

                // The coroutine belongs to the composition scope, so it is cancelled when the
                // screen leaves composition. The finally block still resets isCropping in that
                // case.
                scope.launch {
                    try {
                        // Crops on Dispatchers.Default through ImageCropUtils and shows the result.
                        performCrop(croppedBitmap, bitmap, data, showCropResult, isCropping)
                    } catch (e: Exception) {
                        // 裁剪失败时保留原有状态
                    } finally {
                        // performCrop already clears the flag on success. This line also covers an
                        // exception or cancellation thrown from the crop.
                        isCropping.value = false
                    }
                }
            }
        }
    }

    // 清空所有数据的函数
    val clearAllData = {
        cropData.value = null
        croppedBitmap.value = null
        showCropResult.value = false
    }

    // 处理返回键的函数
    val handleBackPress: () -> Unit = {
        when {
            // Back steps down one level at a time. With the result showing, the first press
            // returns to the cropper and keeps croppedBitmap, so Save stays visible.
            showCropResult.value -> {
                showCropResult.value = false
            }
            // With an image loaded and no result showing, back drops the image and crop, which
            // returns to the photo selector.
            cropData.value?.bitmap != null -> {
                clearAllData()
            }
            else -> {
                // The screen itself is left only when there is no result and no image.
                navController.popBackStack()
            }
        }
    }

    // 在屏幕离开组合时确保清理数据
    DisposableEffect(Unit) {
        // Recycles the crop and drops the bitmap references when the screen leaves composition, so
        // they are not held by this screen afterwards.
        CropImageDisposable(croppedBitmap, cropData)
    }

    // 处理系统返回键
    BackHandler {
        // The system back key gets the same three-level handling as the top bar arrow.
        handleBackPress()
    }

    // 权限检查和请求：未获得权限时首次进入即发起请求
    val showPermissionRequest = remember { mutableStateOf(!hasPermission.value) }

    // The request component stays composed until its callback clears this flag. The retry button
    // sets the flag again to compose it anew.
    if (showPermissionRequest.value) {
        PermissionRequestComponent(
            onPermissionResult = { granted ->
                hasPermission.value = granted
                showPermissionRequest.value = false
                if (!granted) {
                    // 处理权限被拒绝的情况
                    showToast(context, "需要存储权限才能选择图片")
                }
            }
        )
    }

    // The top bar holds the back arrow and, while an image is loaded, the crop and reselect
    // actions.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "图片裁剪",
                        style = MaterialTheme.typography.headlineSmall.copy(
                            fontWeight = FontWeight.Medium,
                            color = LightText,
                            letterSpacing = 1.2.sp
                        )
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            when {
                                // This repeats the branches of handleBackPress inline, so a change
                                // to either one has to be copied to the other.
                                showCropResult.value -> {
                                    showCropResult.value = false
                                }
                                cropData.value?.bitmap != null -> {
                                    clearAllData()
                                }
                                else -> {
                                    navController.popBackStack()
                                }
                            }
                        }
                    ) {
                        // The arrow follows the same tint as the other top bar icons.
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "返回",
                            tint = LightText
                        )
                    }
                },
                actions = {
                    if (cropData.value != null) {
                        // Shown whenever cropData exists. performCrop does nothing if that data
                        // has no bitmap.
                        IconButton(
                            onClick = performCrop
                        ) {
                            // This icon starts a crop of the current selection.
                            Icon(
                                imageVector = Icons.Default.Crop,
                                contentDescription = "开始裁剪",
                                tint = LightText
                            )
                        }
                        // clearAllData sets croppedBitmap to null without recycling it.
                        IconButton(
                            onClick = clearAllData
                        ) {
                            // This icon drops the current image and returns to the photo selector.
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = "重新选择",
                                tint = LightText
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent
                )
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(darkGradient)
                .padding(paddingValues)
        ) {
            // The branches are checked in order. A missing permission hides everything else, even
            // a loaded image. With permission, a null cropData shows the selector; any other case
            // shows the crop interface.
            when {
                // Reached when the user denies the request or the permission was never granted.
                !hasPermission.value -> {
                    // 权限提示界面
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // This column holds the icon, the explanation texts and the retry button.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // An info icon in the accent colour sits at the top of the permission
                            // prompt.
                            Icon(
                                imageVector = Icons.Default.Info,
                                contentDescription = "权限提示",
                                tint = AccentColor,
                                modifier = Modifier.size(80.dp)
                            )
                            // Heading of the permission prompt.
                            Text(
                                text = "需要存储权限",
                                style = MaterialTheme.typography.displayMedium
                            )
                                // Explains why the permission is needed.
                                Text(
                                    text = "需要存储权限才能选择和裁剪图片",
                                    style = MaterialTheme.typography.bodyLarge,
                                    color = LightText.copy(alpha = 0.8f)
                                )
                                // States what the permission is used for.
                                Text(
                                    text = "我们承诺不会安装APPS 权限仅用于选择和处理您的图片",
                                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
                                    color = LightText.copy(alpha = 0.6f)
                                )
                            // Describes the save options that become available after cropping.
                            Text(
                                text = "裁剪后，你可以在\"保存裁剪结果\"中保存到自定义文件夹或保存到相册中的XFORMAT",
                                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp),
                                color = LightText.copy(alpha = 0.6f)
                            )
                            // Tells the user where to grant the permission if the dialog no longer
                            // appears.
                            Text(
                                text = "权限请求框没有了？去设置中打开存储权限",
                                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 12.sp),
                                color = LightText.copy(alpha = 0.6f)
                            )
                            // Adds space between the texts and the retry button.
                            Spacer(modifier = Modifier.height(8.dp))
                            // Setting the flag composes PermissionRequestComponent again, which
                            // asks for the permission a second time.
                            Button(
                                onClick = {
                                    showPermissionRequest.value = true
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = AccentColor
                                )
                            ) {
                                // Label of the retry button.
                                Text("重新请求权限")
                            }
                        }
                    }
                }

                // The inner navigation controller and bubble manager are remembered only while
                // this branch is composed. Leaving for the crop interface and coming back creates
                // fresh instances.
                cropData.value == null -> {
                    // 创建内部导航控制器
                    val cropNavController = rememberNavController()
                    
                    // 创建气泡消息管理器
                    val bubbleManager = remember { BubbleMessageManager(context) }

                    // 使用完整的图片选择界面
                    PhotoSelector(
                            onSelectFromExternalStorage = {
                                navController.navigate(
                                    NavigationHandler
                                        .CropImageRoutes
                                        .Preprocess
                                )
                            },
                            navController = navController,
                            cropNavController = cropNavController,
                            bubbleManager = bubbleManager
                    )
                }

                else -> {
                    // 裁剪界面
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // 裁剪画布
                        ModernCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(4.dp),
                            variant = CardVariant.GLASS_STRONG,
                            shadowLevel = ShadowLevel.STRONG,
                            shape = RoundedCornerShape(24.dp),
                            contentPadding = PaddingValues(0.dp),
                            hasGradientBorder = true
                        ) {
                            // 内部内容包装在一个新的容器中，确保被卡片内容填充
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // Reading the state into a local lets the null check smart-cast.
                                // The same value is then both checked and drawn.
                                val result = croppedBitmap.value
                                // If showCropResult is true but no result exists, the cropper is
                                // shown instead.
                                if (showCropResult.value && result != null) {
                                    // 显示裁剪结果
                                    Image(
                                        bitmap = result.asImageBitmap(),
                                        contentDescription = "裁剪结果",
                                        contentScale = ContentScale.Fit,
                                        modifier = Modifier.fillMaxSize()
                                    )
                                } else {
                                    // Each crop change replaces cropData, so performCrop always
                                    // reads the latest selection when it is tapped.
                                    cropData.value?.let { data ->
                                        data.bitmap?.let { bitmap ->
                                            ImageCropperView(
                                                bitmap = bitmap,
                                                onCropDataChanged = { newData ->
                                                    cropData.value = newData
                                                },
                                                modifier = Modifier.fillMaxSize()
                                            )
                                        }
                                    }
                                }
                            }
                        }


                        // 底部操作按钮
                        ModernCard(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            variant = CardVariant.GLASS_STRONG,
                            shadowLevel = ShadowLevel.STRONG
                        ) {
                            // The reselect button below repeats the three assignments of
                            // clearAllData inline.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 重新选择按钮
                                ModernButton(
                                    onClick = {
                                        cropData.value = null
                                        croppedBitmap.value = null
                                        showCropResult.value = false
                                    },
                                    variant = ButtonVariant.SECONDARY,
                                    enabled = !isCropping.value,
                                    modifier = Modifier.width(110.dp).height(44.dp),
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    // Icon of the reselect button.
                                    Icon(
                                        imageVector = Icons.Default.Refresh,
                                        contentDescription = "重新选择",
                                        modifier = Modifier.size(18.dp)
                                    )
                                    // Gap between the icon and its label.
                                    Spacer(modifier = Modifier.width(6.dp))
                                    // Label of the reselect button.
                                    Text(
                                        text = "重新选择",
                                        style = MaterialTheme.typography.labelLarge
                                    )
                                }

                                // 保存按钮只在有裁剪结果时显示
                                if (croppedBitmap.value != null) {
                                    // Shown only once a crop exists. While a crop or save runs it
                                    // is disabled but stays visible.
                                    ModernButton(
                                        onClick = {
                                            showSaveDialog.value = true
                                        },
                                        variant = ButtonVariant.SUCCESS,
                                        enabled = !isCropping.value,
                                        modifier = Modifier.width(110.dp).height(44.dp),
                                        shape = RoundedCornerShape(12.dp)
                                    ) {
                                        // Icon of the save button.
                                        Icon(
                                            imageVector = Icons.Default.Save,
                                            contentDescription = "保存裁剪结果",
                                            modifier = Modifier.size(18.dp)
                                        )
                                        // Gap between the icon and its label.
                                        Spacer(modifier = Modifier.width(6.dp))
                                        // Label of the save button.
                                        Text(
                                            text = "保存结果",
                                            style = MaterialTheme.typography.labelLarge
                                        )
                                    }
                                } else {
                                    // 占位，保持布局平衡
                                    Spacer(modifier = Modifier.width(110.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 保存对话框
    if (showSaveDialog.value) {
        // Choosing CUSTOM saves the settings right after launching the picker, while the folder
        // URI may still be the old one or null. The picker callback saves the settings again once
        // a folder is granted.
        CropSaveLocationDialog(
            currentLocation = saveLocation.value,
            customPath = selectedFolderUri.value,
            namingConfig = namingConfig.value,
            onDismiss = { showSaveDialog.value = false },
            onLocationSelected = { location ->
                saveLocation.value = location
                if (location == CropSaveLocation.CUSTOM) {
                    // 打开文件夹选择器
                    folderLauncher.launch(null)
                }
                // 保存位置设置
                CropSaveManager.saveSettings(
                    context,
                    saveLocation.value,
                    selectedFolderUri.value,
                    namingConfig.value.mode
                )
            },
            onSelectCustomLocation = {
                folderLauncher.launch(null)
            },
            onNamingConfigChanged = { newConfig ->
                namingConfig.value = newConfig
                // 保存命名设置
                CropSaveManager.saveSettings(
                    context,
                    saveLocation.value,
                    selectedFolderUri.value,
                    namingConfig.value.mode
                )
            },
            onSave = {
                if (saveLocation.value == CropSaveLocation.CUSTOM && selectedFolderUri.value == null) {
                    // A CUSTOM location without a folder keeps the dialog open and starts no save.
                    Toast.makeText(context, "请先选择一个自定义文件夹", Toast.LENGTH_SHORT).show()
                    // This returns from the onSave lambda only. The rest of the handler is skipped
                    // and showSaveDialog stays true.
                    return@CropSaveLocationDialog
                }
                
                // 再次保存最终设置（确保保存最新的选择）
                CropSaveManager.saveSettings(
                    context,
                    saveLocation.value,
                    selectedFolderUri.value,
                    namingConfig.value.mode
                )
                
                showSaveDialog.value = false
                croppedBitmap.value?.let { bitmap ->
                    isCropping.value = true
                    // The bitmap was captured before launch, so a later crop that replaces
                    // croppedBitmap does not change what this save writes.
                    scope.launch {
                        // The location, folder and naming config are read into locals before
                        // switching threads. Changes made while the IO work runs do not affect
                        // this save.
                        val location = saveLocation.value
                        val folderUri = selectedFolderUri.value
                        val config = namingConfig.value
                        try {
                            // The write runs on the IO dispatcher, and control returns to the
                            // composition scope for the toasts and state updates that follow.
                            withContext(Dispatchers.IO) {
                                // If this call throws, the catch block below shows the exception
                                // message, and the image and crop stay loaded for another attempt.
                                CropSaveManager.saveCroppedImage(
                                    context,
                                    bitmap,
                                    location,
                                    folderUri,
                                    config
                                )
                            }
                            // 显示保存成功消息
                            Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                            // After a successful save, the image and crop are dropped, and the
                            // screen returns to the photo selector.
                            clearAllData()
                        } catch (e: Exception) {
                            // 显示错误消息
                            Toast.makeText(context, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        } finally {
                            // This runs on success, failure and cancellation, so the buttons are
                            // always enabled again.
                            isCropping.value = false
                        }
                    }
                } ?: run {
                    // Reached when onSave runs while no crop exists. The dialog was already closed
                    // above.
                    Toast.makeText(context, "没有图片可保存", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}

/**
 * Shows a short toast. Only the permission-denied callback above uses this helper.
 */
private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * 权限请求组件
 * 封装权限请求逻辑，提高代码复用性
 */
@Composable
private fun PermissionRequestComponent(
    onPermissionResult: (Boolean) -> Unit
) {
    // 直接使用 PermissionUtils 中的 RequestStoragePermission
    PermissionUtils.RequestStoragePermission(
        onPermissionResult = onPermissionResult
    )
}

/**
 * Captures the old result, crops on the Default dispatcher, publishes the new result, and then
 * frees the old one. The caller launches it from the composition scope and resets isLoading again
 * in its own finally block.
 */
private suspend fun performCrop(
    croppedBitmap: MutableState<Bitmap?>,
    bitmap: Bitmap,
    data: CropData,
    showResult: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // This must be read before the new result is assigned, or the old bitmap could no longer be
    // reached for recycling.
    val previous = croppedBitmap.value
    // If the crop throws, the state assignments below are skipped, and the old result stays in
    // place unrecycled.
    val result = withContext(Dispatchers.Default) {
        cropBitmap(bitmap, data)
    }
    // Publishing happens before recycling, so the state never holds a recycled bitmap.
    croppedBitmap.value = result
    showResult.value = true
    // The loading flag is cleared as soon as the result is set. The caller's finally block clears
    // it too.
    isLoading.value = false

    // Free the earlier crop unless it is the source image or the new result
    if (previous != null && previous != bitmap && previous != result) {
        // Suppose the first crop gives A, with nothing to free. A second crop gives B, and then A
        // is recycled. If the crop returned the source bitmap or the same object again, nothing is
        // recycled.
        previous.recycle()
    }
}
