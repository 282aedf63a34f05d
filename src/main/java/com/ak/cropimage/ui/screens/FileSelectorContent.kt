/*
 * Draws the file-browsing screen from state and callbacks handed in at construction. Calling the
 * instance shows one of three views: a storage-permission prompt, a loading spinner, or a browser
 * column. The browser column shows a breadcrumb trail and an up-one-level row, then either a full
 * preview of a loaded bitmap or a lazy list of files. Clicks call navigation methods on the view
 * model, and the new values return through the State fields, which are read on each recomposition.
 * isLoading is a plain Boolean, fixed when the instance is built.
 */
package com.ak.cropimage.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ak.cropimage.ui.viewmodels.FileSelectorViewModel
import com.ak.cropimage.utils.PermissionUtils
import java.io.File

/**
 * 文件选择器内容组件
 */
class FileSelectorContent(
    private val backgroundGradient: Brush,
    private val requestPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val isLoading: Boolean,
    private val hasPermissionState: MutableState<Boolean>,
    private val fileListState: State<List<File>>,
    private val viewModel: FileSelectorViewModel,
    private val listState: LazyListState,
    private val imagePreviewListState: State<List<FileSelectorViewModel.ImagePreview>>,
    private val selectedImageState: State<File?>,
    private val breadcrumbPathState: State<List<File>>,
    private val currentDirectoryState: State<File?>,
    private val loadedBitmapState: State<Bitmap?>
) {
    /**
     * The operator form lets a built instance be called like a composable function, as in
     * content(paddingValues). Padding comes before background, so the gradient fills only the area
     * inside the insets.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // 绘制背景和主要内容
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(backgroundGradient),
            contentAlignment = Alignment.TopStart
        ) {
            // The branches are tested in order, so a missing permission shows the prompt even
            // while isLoading is true.
            when {
                !hasPermissionState.value -> {
                    // 显示权限请求UI
                    PermissionRequestUI {
                        // This call only starts the multi-permission request with the array from
                        // PermissionUtils. The screen leaves this branch only once
                        // hasPermissionState.value turns true.
                        requestPermissionLauncher.launch(
                            PermissionUtils.getReadStoragePermissions()
                        )
                    }
                }

                // The spinner shows only when loading and no files are held yet. During a reload
                // with a non-empty list, control falls to the else branch, so the old list stays
                // visible.
                isLoading && fileListState.value.isEmpty() -> {
                    // 显示加载指示器
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(48.dp)
                            .align(Alignment.Center),
                        color = AccentColor
                    )
                }

                else -> {
                    // 显示文件列表
                    Column(modifier = Modifier.fillMaxSize()) {
                        // 面包屑导航
                        if (breadcrumbPathState.value.isNotEmpty()) {
                            // Each breadcrumb entry is a File, and it goes straight back to
                            // navigateToDirectory when tapped.
                            BreadcrumbNavigation(
                                path = breadcrumbPathState.value,
                                onDirectoryClick = { viewModel.navigateToDirectory(it) }
                            )
                        }
                        
                        // 如果可以向上导航，显示返回按钮
                        if (currentDirectoryState.value?.parentFile != null) {
                            // The up row shows only when the current directory exists and has a
                            // parent. A null current directory, or a root such as "/" whose
                            // parentFile is null, hides it.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.navigateUp() }
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The icon and the text share one label string, and the whole
                                // padded row is the click target.
                                Icon(
                                    imageVector = Icons.Default.ArrowUpward,
                                    contentDescription = "上级目录",
                                    modifier = Modifier.size(24.dp),
                                    tint = AccentColor
                                )
                                // This puts a fixed 12dp gap between the arrow icon and its label.
                                Spacer(modifier = Modifier.width(12.dp))
                                Text(
                                    text = "上级目录",
                                    color = LightText,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            
                            // The divider belongs to the up row, so it disappears together with
                            // that row.
                            HorizontalDivider(color = Color.DarkGray.copy(alpha = 0.5f))
                        }
                        
                        // State.value cannot be smart-cast, so the bitmap is copied to a local
                        // before the null check and before asImageBitmap.
                        val loadedBitmap = loadedBitmapState.value
                        
                        // A loaded bitmap replaces the list, so the preview and the list never
                        // show at once. Scroll position is held in the outer listState, so the
                        // list can reopen where it was.
                        if (loadedBitmap != null) {
                            // 显示图片预览
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // ContentScale.Fit keeps the aspect ratio and fits the whole image
                                // inside the weighted box, leaving margins where the shapes
                                // differ.
                                Image(
                                    bitmap = loadedBitmap.asImageBitmap(),
                                    contentDescription = "预览图片",
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Fit
                                )
                            }
                        } else {
                            // 显示普通文件列表
                            LazyColumn(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth(),
                                state = listState
                            ) {
                                // The list is read once, so itemsIndexed and every item get the
                                // same snapshot.
                                val fileList = fileListState.value
                                // The item value is ignored. A FileSelectorItemContent is built
                                // for each row and called with the item scope and the index, and
                                // it reads the entry from the full list. With no key given, rows
                                // are identified by position.
                                itemsIndexed(fileList) { index, _ ->
                                    FileSelectorItemContent(
                                        items = fileList,
                                        viewModel = viewModel,
                                        imagePreviewListState = imagePreviewListState,
                                        selectedImageState = selectedImageState
                                    )(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
