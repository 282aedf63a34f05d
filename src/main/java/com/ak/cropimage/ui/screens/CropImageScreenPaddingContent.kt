/*
 * Renders the body of the image-cropping screen and picks one of five views from shared state: a
 * permission prompt, a loading spinner, the cropped result with save controls, the interactive
 * cropper, or an empty prompt to choose an image. The class is itself a composable function of
 * PaddingValues, so it can be passed where content of that shape is expected. All state arrives as
 * MutableState owned by the caller, so reads here trigger recomposition and writes here, such as
 * flags, crop data and navigation, are how this view signals the caller.
 */
package com.ak.cropimage.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.ak.cropimage.model.CropData
import com.ak.cropimage.navigation.Screen
import com.ak.cropimage.ui.components.ImageCropperView
import com.ak.cropimage.ui.screens.LineExtractionScreen.FileNamingConfig
import com.ak.cropimage.utils.CropSaveLocation
import com.ak.cropimage.utils.CropSaveManager

// 内容区域：根据权限、加载、结果与裁剪状态切换显示的界面
internal class CropImageScreenPaddingContent(
    private val backgroundGradient: Brush,
    private val hasPermission: MutableState<Boolean>,
    private val shouldRequestPermission: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val showResult: MutableState<Boolean>,
    private val croppedBitmap: MutableState<Bitmap?>,
    private val context: Context,
    private val saveLocation: MutableState<CropSaveLocation>,
    private val customSavePath: MutableState<Uri?>,
    private val showSaveDialog: MutableState<Boolean>,
    private val fileNamingConfig: MutableState<FileNamingConfig>,
    private val cropData: MutableState<CropData?>,
    private val navController: NavController
) : @Composable (PaddingValues) -> Unit {

    /**
     * The branches are checked in a fixed order, and the first match wins. Permission is checked
     * first, then loading, then the result, and the crop view is the fallback. For example, a
     * loading state with no permission still shows the permission prompt.
     */
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // The scaffold padding is applied before the background, so the gradient fills only the
        // padded area.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(backgroundGradient)
        ) {
            // 权限检查和请求
            if (!hasPermission.value) {
                // Nothing below this point is shown until hasPermission becomes true, and this
                // view never sets it itself.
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
                    // The button only raises a request flag. Whatever observes
                    // shouldRequestPermission must run the system request and then update
                    // hasPermission.
                    Button(onClick = { shouldRequestPermission.value = true }) {
                        Text("授予权限")
                    }
                }
            } else if (isLoading.value) {
                // While loading, the spinner replaces the result and the cropper entirely rather
                // than sitting on top of them.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.Center),
                    color = AccentColor
                )
            } else if (showResult.value && croppedBitmap.value != null) {
                // 显示裁剪结果
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // 结果显示区域
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        // The bitmap is read again through ?.let because a MutableState property
                        // does not smart-cast after the null check above. This keeps the draw step
                        // from failing if the value is cleared between reads.
                        croppedBitmap.value?.let { bitmap ->
                            Image(
                                bitmap = bitmap.asImageBitmap(),
                                contentDescription = "裁剪结果",
                                modifier = Modifier.align(Alignment.Center)
                            )
                        }
                    }

                    // 保存设置区域
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // weight with fill = false caps this row at the space the Change button
                        // leaves free without forcing it to stretch. The location text can then
                        // shrink and show an ellipsis instead of pushing the button off screen.
                        Row(
                            modifier = Modifier.weight(1f, fill = false),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Default.Folder,
                                contentDescription = "保存位置图标",
                                modifier = Modifier.size(24.dp),
                                tint = AccentColor
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // The label comes from the current location mode and custom URI, so
                            // choosing a new folder in the dialog updates it on the next
                            // recomposition. It is kept to one line and cut off with an ellipsis
                            // when too long.
                            Text(
                                text = "保存到: ${CropSaveManager.getSaveLocationDisplayText(
                                    saveLocation.value,
                                    customSavePath.value,
                                    context
                                )}",
                                color = LightText,
                                fontSize = 14.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // The Change button only opens the save dialog. Any new location comes
                        // back through saveLocation and customSavePath.
                        TextButton(onClick = { showSaveDialog.value = true }) {
                            Text("更改")
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))
                    // This button does not write the bitmap itself. It first stores the current
                    // location, custom path and naming mode as settings, and then opens the same
                    // dialog flag that the Change button uses.
                    Button(
                        onClick = {
                            // 保存设置
                            CropSaveManager.saveSettings(
                                context,
                                saveLocation.value,
                                customSavePath.value,
                                fileNamingConfig.value.mode
                            )
                            showSaveDialog.value = true
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                    ) {
                        Text("保存图片")
                    }
                }
            } else {
                // 裁剪界面
                if (cropData.value?.bitmap != null) {
                    // Showing the cropper needs only a non-null bitmap in cropData. The result
                    // branch above is skipped whenever showResult is false or croppedBitmap is
                    // null. For example, if showResult is true but croppedBitmap is null, the
                    // screen falls back to this cropper.
                    Box(modifier = Modifier.fillMaxSize()) {
                        // Each change from the cropper replaces cropData.value as a whole. The
                        // cropper stays on screen only while the new CropData still holds a
                        // bitmap; once it holds none, the empty prompt appears instead.
                        ImageCropperView(
                            bitmap = cropData.value?.bitmap,
                            modifier = Modifier.fillMaxSize(),
                            onCropDataChanged = { cropData.value = it }
                        )
                    }
                } else {
                    // 空状态 - 引导用户选择图片
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // The empty state covers the case where permission is granted, nothing is
                        // loading, no result is shown, and cropData has no bitmap.
                        Text(
                            text = "选择图片开始裁剪",
                            color = LightText,
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // Choosing an image leaves this screen through the file selector route.
                        // This view does not fill cropData from that screen; it only reacts when
                        // someone else sets it.
                        Button(
                            onClick = { navController.navigate(Screen.FileSelector.route) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                        ) {
                            Text("选择图片")
                        }
                    }
                }
            }
        }
    }
}
