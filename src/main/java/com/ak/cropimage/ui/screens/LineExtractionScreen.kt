/*
 * Runs the line-extraction screen. The user picks a bitmap through the file selector route, taps
 * the image to choose a colour and sets a tolerance. LineExtractionUtils.extractLines then runs on
 * a background thread, and the user can view and save its result. The image, colour, tolerance and
 * progress values live in remembered MutableState holders, and several holders are passed by
 * reference to the top bar and the tap handler so those can change them. A new bitmap arrives
 * through the current back stack entry's savedStateHandle and resets the result and the colour.
 * Save location, custom folder URI and naming mode come from ImageSaveManager once, and are
 * written back after each change made here. Background work posts its outcome to the main looper
 * before it touches state or shows a toast.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ak.cropimage.navigation.Screen
import com.ak.cropimage.ui.screens.LineExtractionScreen.FileNamingConfig
import com.ak.cropimage.ui.screens.LineExtractionScreen.ImageSaveManager
import com.ak.cropimage.ui.screens.LineExtractionScreen.LineExtractionUtils
import com.ak.cropimage.ui.screens.LineExtractionScreen.SaveLocation
import com.ak.cropimage.ui.screens.LineExtractionScreen.SaveLocationDialog

// 颜色常量
private val DarkGrayBlue = Color(0xFF1A2238)
private val DarkSlateGray = Color(0xFF2A3344)
/**
 * LightText and AccentColor are internal, so other files in the same module can share them; the
 * other colours stay private to this file.
 */
internal val LightText = Color(0xFFE6E6E6)
internal val AccentColor = Color(0xFF64B5F6)
private val ButtonGradient1 = Color(0xFF3A7BD5)
private val ButtonGradient2 = Color(0xFF3A6073)

/**
 * The NavController opens the file selector, is passed to the top bar, and supplies the back stack
 * entry whose savedStateHandle carries the picked bitmap.
 */
@Composable
fun LineExtractionScreen(navController: NavController) {
    val context = LocalContext.current

    // 加载保存的设置
    val (savedLocation, savedUri) = remember { ImageSaveManager.loadSettings(context) }
    // Like the location pair read just above, remember without keys reads the stored naming mode
    // once, when the screen enters composition. Later changes live in fileNamingConfig, not in
    // this value.
    val savedNamingMode = remember { ImageSaveManager.getLastNamingMode(context) }

    // 返回处理器（已停用）
    BackHandler(enabled = false) {
        // With enabled = false this callback is never invoked, so a back press falls through to
        // the default back dispatch and this popBackStack does not run.
        navController.popBackStack()
    }

    // 背景渐变
    val backgroundGradient = Brush.verticalGradient(
        colors = listOf(DarkGrayBlue, DarkSlateGray),
        startY = 0f,
        endY = 3000f
    )

    // 状态管理
    // The holders are handed on to the top bar and the colour picker, which write them.
    val sourceImageState = remember { mutableStateOf<Bitmap?>(null) }
    // The delegate and the holder point at the same state. A write through sourceImage here and a
    // write made by the top bar through sourceImageState therefore change one value.
    var sourceImage by sourceImageState
    val processedImageState = remember { mutableStateOf<Bitmap?>(null) }
    var processedImage by processedImageState
    val showProcessedState = remember { mutableStateOf(false) }
    var showProcessed by showProcessedState
    // The start value of 0.2 lies inside the slider's 0.01..0.5 range, so the slider opens on a
    // valid position.
    val colorThresholdState = remember { mutableFloatStateOf(0.2f) }
    var colorThreshold by colorThresholdState
    // The colour is kept as an ARGB Int, the form android.graphics.Color works with, and starts
    // as opaque black.
    val selectedColorState = remember { mutableStateOf(android.graphics.Color.BLACK) }
    var selectedColor by selectedColorState
    // isProcessing blocks a second extraction while one is running, and it swaps the extract
    // button's label for a spinner.
    val isProcessingState = remember { mutableStateOf(false) }
    var isProcessing by isProcessingState

    // 保存相关状态
    var showSaveDialog by remember { mutableStateOf(false) }
    // Both values are seeded from the loaded settings. customSavePath can stay null until a folder
    // is granted through saveFolderLauncher.
    var saveLocation by remember { mutableStateOf(savedLocation) }
    var customSavePath by remember { mutableStateOf(savedUri) }
    // Only the mode of this config is persisted, because every saveSettings call here receives
    // fileNamingConfig.mode.
    var fileNamingConfig by remember { mutableStateOf(FileNamingConfig(savedNamingMode)) }

    // 文件夹选择器启动器
    val saveFolderLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        uri?.let {
            // A cancelled picker returns null, which let skips, so the previous location and path
            // stay as they were.
            try {
                // A persistable grant keeps read and write access to the chosen tree across
                // restarts. If it throws SecurityException, the assignments below are skipped and
                // only the toast appears.
                context.contentResolver.takePersistableUriPermission(
                    it,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                // The path and the CUSTOM location are set only after the grant succeeded, so a
                // stored CUSTOM setting comes with a granted URI when it is set here.
                customSavePath = it
                saveLocation = SaveLocation.CUSTOM
                // 保存设置
                ImageSaveManager.saveSettings(context, saveLocation, customSavePath, fileNamingConfig.mode)
            } catch (e: SecurityException) {
                Toast.makeText(context, "获取文件夹权限失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 监听从文件选择器返回的图片
    LaunchedEffect(navController.currentBackStackEntry) {
        // The effect is keyed on the current back stack entry, so it runs again whenever a
        // recomposition sees a different entry, such as after a return from the file selector.
        val savedStateHandle = navController.currentBackStackEntry?.savedStateHandle
        val bitmap = savedStateHandle?.get<Bitmap>("selected_bitmap")
        if (bitmap != null) {
            // The stored bitmap is copied into a mutable ARGB_8888 bitmap, so the screen works on
            // its own 32-bit copy whatever config the stored one had.
            sourceImage = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            processedImage = null
            showProcessed = false
            // A new image clears the old result and view mode, and it puts the colour back to
            // opaque black, the same value the state starts with.
            selectedColor = android.graphics.Color.BLACK
            // The entry is removed once read, so a later run of this effect with the same handle
            // does not load the same bitmap again.
            savedStateHandle?.remove<Bitmap>("selected_bitmap")
        }
    }

    // 保存对话框
    if (showSaveDialog) {
        // The dialog is composed only while showSaveDialog is true. Its callbacks update the local
        // state and persist the settings right away.
        SaveLocationDialog(
            currentLocation = saveLocation,
            customPath = customSavePath,
            namingConfig = fileNamingConfig,
            onDismiss = { showSaveDialog = false },
            onLocationSelected = { location ->
                saveLocation = location
                if (location == SaveLocation.CUSTOM) {
                    // Choosing CUSTOM opens the folder picker, but the saveSettings call below
                    // runs at once with whatever customSavePath holds now. The launcher callback
                    // saves again after a folder is granted.
                    saveFolderLauncher.launch(null)
                }
                // 保存设置
                ImageSaveManager.saveSettings(context, saveLocation, customSavePath, fileNamingConfig.mode)
            },
            onSelectCustomLocation = {
                saveFolderLauncher.launch(null)
            },
            onNamingConfigChanged = { newConfig ->
                fileNamingConfig = newConfig
                // 保存设置
                ImageSaveManager.saveSettings(context, saveLocation, customSavePath, fileNamingConfig.mode)
            },
            onSave = {
                if (saveLocation == SaveLocation.CUSTOM && customSavePath == null) {
                    // A custom location with no granted folder cannot be saved to, so the dialog
                    // stays open and only a toast appears.
                    Toast.makeText(context, "请先选择一个自定义文件夹", Toast.LENGTH_SHORT).show()
                } else {
                    // 保存设置
                    ImageSaveManager.saveSettings(context, saveLocation, customSavePath, fileNamingConfig.mode)
                    // The dialog closes before the save thread starts, so the user does not wait
                    // on the write.
                    showSaveDialog = false

                    // 执行保存
                    val imageToSave = processedImage ?: sourceImage
                    // The extracted result is preferred. When nothing has been extracted, the
                    // untouched source is saved instead.
                    if (imageToSave != null) {
                        // Encoding and writing happen on a plain Thread, off the main thread. The
                        // location, path and naming config are read from state when the thread
                        // runs, which is right after start.
                        Thread {
                            ImageSaveManager.saveProcessedImage(
                                imageToSave,
                                context,
                                saveLocation,
                                customSavePath,
                                fileNamingConfig
                            )
                        }.start()
                    } else {
                        Toast.makeText(context, "没有图片可保存", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }

    Scaffold(
        topBar = {
            LineExtractionTopBar(
                navController = navController,
                context = context,
                sourceImage = sourceImageState,
                showProcessed = showProcessedState,
                isProcessing = isProcessingState,
                selectedColor = selectedColorState,
                colorThreshold = colorThresholdState,
                processedImage = processedImageState
            )
        },
        floatingActionButton = {
            if (sourceImage == null) {
                // The button appears only while no image is loaded, and it opens the same file
                // selector route as the button in the empty state.
                FloatingActionButton(
                    onClick = { navController.navigate(Screen.FileSelector.route) },
                    containerColor = AccentColor
                ) {
                    Icon(Icons.Default.Add, contentDescription = "选择图片")
                }
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(backgroundGradient)
        ) {
            // With no source image the body shows only the icon, the prompts, the select button
            // and the usage card.
            if (sourceImage == null) {
                // 空状态提示
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoLibrary,
                        contentDescription = null,
                        modifier = Modifier.size(120.dp),
                        tint = LightText.copy(alpha = 0.6f)
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = "选择一张图片开始线条提取",
                        color = LightText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "点击右下角按钮选择图片",
                        color = LightText.copy(alpha = 0.7f),
                        fontSize = 16.sp
                    )

                    // 快速操作按钮
                    Spacer(modifier = Modifier.height(32.dp))
                    // This button does the same as the floating button, as a larger target in the
                    // middle of the empty state.
                    Button(
                        onClick = { navController.navigate(Screen.FileSelector.route) },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AccentColor)
                    ) {
                        Icon(Icons.Default.Image, contentDescription = "选择图片")
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("选择图片", color = LightText)
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = DarkSlateGray.copy(alpha = 0.5f)
                        )
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text(
                                text = "使用说明：",
                                color = AccentColor,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "1. 选择包含线条的图片\n" +
                                        "2. 使用吸管工具选择想要提取的颜色\n" +
                                        "3. 调整颜色容差范围\n" +
                                        "4. 点击「提取线条」按钮\n" +
                                        "5. 保存或分享处理后的图片",
                                color = LightText.copy(alpha = 0.8f),
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            } else {
                // 有图片时显示内容
                val displayBitmap = if (showProcessed) processedImage else sourceImage
                // displayBitmap, set just above, shows the result when showProcessed is set and
                // the source otherwise. verticalScroll lets a tall image push the controls below
                // it down the page.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 80.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // When this is null nothing is drawn; showProcessed becomes true only together
                    // with a new processedImage. The box below takes the bitmap's width-to-height
                    // ratio, with the height floored at 1 to avoid dividing by zero. pointerInput
                    // is keyed on displayBitmap, so the tap handler restarts with the right bitmap
                    // each time the view switches between source and result.
                    if (displayBitmap != null) {
                        // 图片显示
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(DarkSlateGray.copy(alpha = 0.3f))
                                .aspectRatio(displayBitmap.width.toFloat() / displayBitmap.height.coerceAtLeast(1).toFloat())
                                .pointerInput(displayBitmap) {
                                    //原始图片点击
                                    pickColorOnTap(displayBitmap, context, showProcessedState, selectedColorState)
                                }
                        ) {
                            // The bitmap is drawn through the native canvas, so the
                            // android.graphics.Bitmap is used as it is, with no conversion to an
                            // ImageBitmap.
                            Canvas(modifier = Modifier.matchParentSize()) {
                                val canvasWidth = size.width
                                val canvasHeight = size.height
                                val bitmapWidth = displayBitmap.width.toFloat()
                                val bitmapHeight = displayBitmap.height.toFloat()

                                // A zero-sized canvas or bitmap would give a zero or infinite
                                // height below, so drawing is skipped until both have real sizes.
                                if (canvasWidth <= 0 || canvasHeight <= 0 || bitmapWidth <= 0 || bitmapHeight <= 0) {
                                    return@Canvas
                                }

                                // The source rectangle covers the whole bitmap, so no part of the
                                // image is cut off.
                                val src = android.graphics.Rect(0, 0, displayBitmap.width, displayBitmap.height)
                                // 保持原始比例
                                val destWidth = canvasWidth
                                // The height follows from the full canvas width and the bitmap
                                // ratio. For a 1200x800 bitmap on a 360-wide canvas, the ratio is
                                // 1.5 and destHeight is 240; the box already has ratio 1.5, so the
                                // canvas is 240 high and destTop is 0.
                                val destHeight = destWidth / (bitmapWidth / bitmapHeight)
                                val destTop = (canvasHeight - destHeight) / 2
                                val dest = android.graphics.Rect(
                                    0, destTop.toInt(),
                                    canvasWidth.toInt(), (destTop + destHeight).toInt()
                                )
                                // drawBitmap scales the src rectangle into dest. Because dest
                                // matches the box ratio, the image fills the box with no
                                // distortion beyond rounding.
                                drawContext.canvas.nativeCanvas.drawBitmap(displayBitmap, src, dest, null)
                            }
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        // 颜色信息显示
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Text(
                                    text = "已选:",
                                    color = LightText,
                                    fontSize = 16.sp
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                // Color(Int) reads selectedColor as packed ARGB, so the swatch
                                // shows exactly the colour that is sent to extraction.
                                Box(
                                    modifier = Modifier
                                        .size(40.dp)
                                        .border(1.dp, LightText, CircleShape)
                                        .clip(CircleShape)
                                        .background(Color(selectedColor))
                                )
                                Spacer(modifier = Modifier.width(16.dp))
                                // Each shift and 0xFF mask takes one byte of the packed ARGB Int,
                                // and alpha is left out. 0xFF3A7BD5 gives RGB(58, 123, 213), and
                                // black gives RGB(0, 0, 0).
                                Text(
                                    text = "RGB(${(selectedColor shr 16) and 0xFF}, ${(selectedColor shr 8) and 0xFF}, ${(selectedColor and 0xFF)})",
                                    color = LightText.copy(alpha = 0.8f),
                                    fontSize = 14.sp
                                )
                            }
                        }

                        // 在原始图片时显示容差
                        if (!showProcessed) {
                            // The tolerance is shown only on the source view, because it feeds
                            // only the next call to extractLines.
                            Spacer(modifier = Modifier.height(24.dp))

                            // 颜色容差调节
                            Column(
                                modifier = Modifier.padding(horizontal = 16.dp)
                            ) {
                                // Two decimals match the slider's 0.01 spacing, so 0.2 shows as
                                // "0.20".
                                Text(
                                    text = "颜色容差: ${"%.2f".format(colorThreshold)}",
                                    color = LightText,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                // 48 steps plus the two ends give 50 positions over a span of
                                // 0.49, so the spacing is 0.49 / 49 = 0.01. The values are 0.01,
                                // 0.02 and so on up to 0.50.
                                Slider(
                                    value = colorThreshold,
                                    onValueChange = { colorThreshold = it },
                                    valueRange = 0.01f..0.5f,
                                    steps = 48,
                                    colors = SliderDefaults.colors(
                                        thumbColor = AccentColor,
                                        activeTrackColor = AccentColor.copy(alpha = 0.8f),
                                        activeTickColor = AccentColor.copy(alpha = 0.5f),
                                        inactiveTrackColor = DarkSlateGray,
                                        inactiveTickColor = Color.Transparent
                                    )
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(24.dp))

                        // 处理后结果显示保存路径和按钮
                        if (showProcessed) {
                            // The save location row appears only on the result view, next to the
                            // save button it belongs to.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(
                                    modifier = Modifier.weight(1f, fill = false),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Folder,
                                        contentDescription = "保存位置图标",
                                        modifier = Modifier.size(24.dp),
                                        tint = AccentColor
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // The label text comes from ImageSaveManager for the current
                                    // location and path. With maxLines = 1 and an ellipsis, a long
                                    // path cannot push the button out of the row.
                                    Text(
                                        text = "保存到: ${ImageSaveManager.getSaveLocationDisplayText(saveLocation, customSavePath, context)}",
                                        color = LightText,
                                        fontSize = 14.sp,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 1
                                    )
                                }
                                // This opens the same dialog as the save button, where both the
                                // location and the naming can be changed.
                                TextButton(onClick = { showSaveDialog = true }) {
                                    Text("更改位置", color = AccentColor)
                                }
                            }
                            Spacer(modifier = Modifier.height(16.dp))
                        }

                        // 操作按钮
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            if (showProcessed) {
                                // Going back to the source view keeps processedImage. A new
                                // extraction or a newly loaded image replaces or clears it.
                                Button(
                                    onClick = { showProcessed = false },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = DarkSlateGray
                                    )
                                ) {
                                    Icon(Icons.Default.Undo, contentDescription = "重新选择")
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("重新选择")
                                }

                                Spacer(modifier = Modifier.width(16.dp))

                                // The settings are persisted before the dialog opens. The button
                                // works only once a result exists.
                                Button(
                                    onClick = {
                                        // 保存设置
                                        ImageSaveManager.saveSettings(context, saveLocation, customSavePath, fileNamingConfig.mode)
                                        showSaveDialog = true
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = processedImage != null,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = AccentColor
                                    )
                                ) {
                                    Icon(Icons.Default.Done, contentDescription = "保存")
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("保存")
                                }
                            } else {
                                // This button is disabled on the source view, so its navigate
                                // action cannot fire there.
                                Button(
                                    onClick = { navController.navigate(Screen.FileSelector.route) },
                                    modifier = Modifier.weight(1f),
                                    enabled = false,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = DarkSlateGray
                                    )
                                ) {
                                    Icon(Icons.Default.Image, contentDescription = "重新选择")
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("重新选择")
                                }

                                Spacer(modifier = Modifier.width(16.dp))

                                // Extraction runs on a plain Thread so the pixel work does not
                                // block the main thread. The button is enabled only while idle
                                // with a source image loaded.
                                Button(
                                    onClick = {
                                        if (!isProcessing) {
                                            // The flag is set before the thread starts, so a
                                            // second tap is refused by the check above and the
                                            // button turns disabled on the next recomposition.
                                            isProcessing = true
                                            // 在后台线程处理图片
                                            Thread {
                                                try {
                                                    // The source is read into a local once, so the null
                                                    // check and the extraction use the same bitmap even
                                                    // if the state changes meanwhile.
                                                    val sourceImg = sourceImage
                                                    if (sourceImg != null) {
                                                        // selectedColor and colorThreshold are read from
                                                        // state on the worker thread at this moment, so a
                                                        // change made after the tap but before this line
                                                        // still counts.
                                                        val processed = LineExtractionUtils.extractLines(
                                                            sourceImg,
                                                            selectedColor,
                                                            colorThreshold
                                                        )

                                                        // 回到主线程更新UI
                                                        Handler(Looper.getMainLooper()).post {
                                                            // All three writes are posted to the main looper in
                                                            // one runnable, so the screen switches to the result
                                                            // and stops the spinner in the same pass.
                                                            processedImage = processed
                                                            showProcessed = true
                                                            isProcessing = false
                                                        }
                                                    } else {
                                                        // 如果sourceImg为空，重置处理状态
                                                        Handler(Looper.getMainLooper()).post {
                                                            // Without a source image nothing is extracted, but
                                                            // the flag still has to be cleared, or the button
                                                            // would stay disabled.
                                                            isProcessing = false
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                    // Any Exception from extraction ends up here instead
                                                    // of killing the worker thread. The posted block
                                                    // reports it and re-enables the button.
                                                    e.printStackTrace()
                                                    // 回到主线程显示错误信息
                                                    Handler(Looper.getMainLooper()).post {
                                                        // The toast is shown from the main looper, and the
                                                        // flag is reset in the same runnable so the user can
                                                        // try again.
                                                        Toast.makeText(context, "处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
                                                        isProcessing = false
                                                    }
                                                }
                                            }.start()
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = !isProcessing && sourceImage != null,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = AccentColor
                                    )
                                ) {
                                    // While processing, a spinner takes the place of the icon and
                                    // label, which also shows why the button is disabled.
                                    if (isProcessing) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(24.dp),
                                            color = LightText,
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Icon(Icons.Default.Done, contentDescription = "提取线条")
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text("提取线条")
                                    }
                                }
                            }
                        }
                        // This gap sits below the action row, inside the scroll, with the column's
                        // 80.dp bottom padding after it.
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }
        }
    }
}
