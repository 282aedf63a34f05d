/*
 * Compose screen that lets the user browse folders on device storage and pick an image, then hands
 * the loaded bitmap back to the previous navigation entry. FileSelector collects the view model's
 * directory, listing, breadcrumb, selection, bitmap and preview flows and redraws from them;
 * folder, breadcrumb and image clicks call view model methods, so the browsing state lives in
 * FileSelectorViewModel. Control starts with a storage permission check: without permission a
 * request screen is shown and a launcher asks for it, and once it is granted the view model is
 * initialized. When loadedBitmap turns non-null, the screen stores it in the previous back stack
 * entry's saved state and pops itself. BreadcrumbNavigation, FileListItem and PermissionRequestUI
 * hold no state of their own and report clicks through callbacks.
 */
package com.ak.cropimage.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.ak.cropimage.ui.viewmodels.FileSelectorViewModel
import com.ak.cropimage.utils.PermissionUtils
import java.io.File

/**
 * The two stops of the background gradient, top color first.
 */
private val DarkGrayBlue = Color(0xFF1A2238)
private val DarkSlateGray = Color(0xFF2A3344)

private val FolderColor = Color(0xFFFFA726)
private val ImageColor = Color(0xFF4CAF50)
private val ErrorColor = Color(0xFFE57373)
/**
 * The top byte of this ARGB value is the alpha 0x33, so the selected-row tint is translucent over
 * the gradient.
 */
private val SelectedColor = Color(0x3364B5F6)

/**
 * The default viewModel() takes the view model from the current LocalViewModelStoreOwner, so its
 * state outlives recompositions of this screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileSelector(
    navController: NavController,
    viewModel: FileSelectorViewModel = viewModel()
) {
    // endY is a fixed pixel offset, and the default clamp tile mode fills everything below 3000 px
    // with the bottom color on taller layouts.
    val backgroundBrush = Brush.verticalGradient(
        colors = listOf(DarkGrayBlue, DarkSlateGray),
        startY = 0f,
        endY = 3000f
    )

    val context = LocalContext.current
    // Each flow is collected as Compose state, so any emission from the view model recomposes the
    // screen.
    val currentDirectory by viewModel.currentDirectory.collectAsState()
    val fileList by viewModel.fileList.collectAsState()
    val breadcrumbPath by viewModel.breadcrumbPath.collectAsState()
    val selectedImage by viewModel.selectedImage.collectAsState()
    val loadedBitmap by viewModel.loadedBitmap.collectAsState()
    val imagePreviewList by viewModel.imagePreviewList.collectAsState()
    // isLoading is read straight from the view model as a property rather than collected from a
    // flow.
    val isLoading = viewModel.isLoading

    val listState = rememberLazyListState()

    // Permission state
    val hasPermission = remember { mutableStateOf(PermissionUtils.hasReadStoragePermission(context)) }

    // Handle back button
    BackHandler {
        // Back walks up the directory tree one level per press and leaves the screen only when the
        // view model cannot go up or is at its starting directory. Example: starting at A and now
        // in A/B/C, two presses return to A and a third pops the screen.
        if (viewModel.canNavigateUp() && !viewModel.isAtStartingDirectory()) {
            viewModel.navigateUp()
        } else {
            navController.popBackStack()
        }
    }

    // Initialize FileSelector when permission is granted
    LaunchedEffect(Unit) {
        // Checked once on first composition; if permission is missing at that point,
        // initialization happens later in the launcher callback instead.
        if (hasPermission.value) {
            // 检查是否需要重新初始化
            if (viewModel.currentDirectory.value == null) {
                // A null current directory means the view model has not been set up yet; if it
                // already holds a directory, reinitialize is used instead of starting over.
                viewModel.initialize(context)
            } else {
                viewModel.reinitialize(context)
            }
        }
    }

    // Navigate with bitmap when loaded
    LaunchedEffect(loadedBitmap) {
        // Copied to a local val because a delegated property cannot be smart-cast after the null
        // check.
        val bitmap = loadedBitmap
        if (bitmap != null) {
            // 将Bitmap传递回上一个界面
            navController.previousBackStackEntry?.savedStateHandle?.set("selected_bitmap", bitmap)
            // The bitmap is written before popping, so the previous entry's savedStateHandle
            // already holds it when that screen resumes. With no previous entry the safe calls
            // skip the write, and the pop still happens.
            navController.popBackStack()
        }
    }

    // Permission launcher
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // all() is true only if every requested permission was granted; on an empty result map it
        // also returns true.
        hasPermission.value = allGranted
        if (allGranted) {
            // After a grant, initialize is called directly, without the null-directory check made
            // by the first-composition effect.
            viewModel.initialize(context)
        }
    }

    // Request permission on first render
    LaunchedEffect(Unit) {
        // Runs once on entering the screen, so the system dialog appears without a tap; the
        // request UI's button can launch it again after a denial.
        if (!hasPermission.value) {
            permissionLauncher.launch(PermissionUtils.getReadStoragePermissions())
        }
    }

    // The top bar's back arrow pops the screen at once, unlike the system back handler above,
    // which first walks up directories.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("选择图片") },
                navigationIcon = {
                    IconButton(onClick = {
                        navController.popBackStack()
                    }) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "返回"
                        )
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(backgroundBrush)
        ) {
            // permission check
            if (!hasPermission.value) {
                // Show permission request UI
                PermissionRequestUI(
                    onRequestPermission = {
                        permissionLauncher.launch(PermissionUtils.getReadStoragePermissions())
                    }
                )
            } else {
                // Show file browser
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp)
                ) {
                    // Breadcrumb Navigation
                    BreadcrumbNavigation(
                        path = breadcrumbPath,
                        onDirectoryClick = { directory ->
                            viewModel.navigateToDirectory(directory)
                        }
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // File List
                    if (fileList.isNotEmpty()) {
                        // weight(1f) makes the list take the height left under the breadcrumbs in
                        // the Column.
                        LazyColumn(
                            state = listState,
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentPadding = PaddingValues(vertical = 2.dp)
                        ) {
                            // Lazy list keys must be unique, and entries in one listing have
                            // distinct absolute paths. Keying by path also keeps each row's
                            // remembered effect tied to its file when the listing changes.
                            items(
                                count = fileList.size,
                                key = { index -> fileList[index].absolutePath }
                            ) { index ->
                                val file = fileList[index]
                                // Directories never get a preview, so FileListItem draws the
                                // folder icon for them.
                                val imagePreview = if (file.isDirectory) {
                                    null
                                } else {
                                    // Previews hold only the images while fileList puts folders
                                    // first, so the preview is found by its file. A file with no
                                    // entry gets null and the row falls back to the plain image icon.
                                    imagePreviewList.find { it.file == file }
                                }
                                // 确保尽早加载缩略图 (once the preview entry exists; a failed load is not retried)
                                LaunchedEffect(file, imagePreview != null) {
                                    // Keying on whether a preview exists, not on the preview
                                    // object, means later thumbnail or isLoading changes do not
                                    // restart this effect.
                                    if (imagePreview != null && imagePreview.thumbnail == null && !imagePreview.isLoading) {
                                        viewModel.loadThumbnail(file)
                                    }
                                }
                                // Compared by path string, so a different File object for the same
                                // path still marks the row as selected.
                                val isSelected = selectedImage?.absolutePath == file.absolutePath

                                // The row click and the fallback icon click both pass through
                                // canLoadSelectedImage, so no image is selected while the view
                                // model refuses a load.
                                FileListItem(
                                    file = file,
                                    preview = imagePreview,
                                    selected = isSelected,
                                    onClick = {
                                        if (file.isDirectory) {
                                            // 点击文件夹进入目录
                                            viewModel.navigateToDirectory(file)
                                        } else {
                                            // 用户点击图片（手动加载）
                                            if (viewModel.canLoadSelectedImage()) {
                                                // selectImage is called only when
                                                // canLoadSelectedImage() returns true.
                                                viewModel.selectImage(file)
                                            }
                                        }
                                    },
                                    onImageClick = { clickedFile ->
                                        // 图片点击 - 手动加载
                                        if (viewModel.canLoadSelectedImage()) {
                                            // clickedFile is this row's own file, handed back by
                                            // FileListItem.
                                            viewModel.selectImage(clickedFile)
                                        }
                                    },
                                )
                            }
                        }
                    } else {
                        // Empty directory
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shown whenever the view model's listing is empty, whatever the
                            // folder holds on disk.
                            Text(
                                "此文件夹为空",
                                color = LightText.copy(alpha = 0.7f)
                            )
                        }
                    }
                }
            }

            // Loading indicator
            if (isLoading) {
                // Drawn last inside the Box, so while isLoading is true the dim layer and spinner
                // sit over the breadcrumbs and the list.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.5f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        color = AccentColor,
                        modifier = Modifier.size(48.dp)
                    )
                }
            }
        }
    }

}

// Compose UI Components

@Composable
fun BreadcrumbNavigation(
    path: List<File>,
    onDirectoryClick: (File) -> Unit
) {
    // A horizontal lazy row, so a deep path stays on one line and scrolls sideways.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.3f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // items on an empty path emits nothing, so path.last() is never called on an empty list.
        // The last entry is drawn in the accent color and gets no trailing separator.
        items(path) { directory ->
            val isLast = directory == path.last()
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A File for the filesystem root has an empty name, so its absolute path is shown
                // instead; for example, File("/") displays "/". Every segment, the highlighted one
                // included, calls onDirectoryClick.
                Text(
                    text = directory.name.ifEmpty { directory.absolutePath },
                    color = if (isLast) AccentColor else LightText,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .clickable { onDirectoryClick(directory) }
                        .padding(horizontal = 4.dp, vertical = 4.dp)
                )
                // 目录之间的分隔符
                if (!isLast) {
                    // Separator drawn after every segment except the last one.
                    Text(
                        text = "/",
                        color = LightText.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Draws one listing row: a leading folder icon, thumbnail or image icon, then the name, the full
 * path and, for images with a preview, a size line, followed by a divider.
 */
@Composable
fun FileListItem(
    file: File,
    preview: FileSelectorViewModel.ImagePreview?,
    selected: Boolean,
    onClick: () -> Unit,
    onImageClick: (File) -> Unit = {}
) {
    val rowBgColor = if (selected) SelectedColor else Color.Transparent

    // The whole row is clickable. The fallback thumbnail box has its own click handler that calls
    // onImageClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(rowBgColor)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Leading visual: folder icon for directories, thumbnail box when a preview exists,
        // otherwise the plain image icon.
        if (file.isDirectory) {
            Icon(
                imageVector = Icons.Default.Folder,
                contentDescription = "文件夹",
                modifier = Modifier
                    .size(48.dp)
                    .padding(top = 4.dp),
                tint = FolderColor
            )
        } else if (preview != null) {
            // 缩略图预览
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .padding(top = 4.dp)
                    .clip(RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center
            ) {
                // isLoading is tested first, so the spinner shows even if a thumbnail is already
                // set. A preview that is neither loading nor holding a thumbnail falls to the
                // failed branch.
                when {
                    preview.isLoading -> {
                        // 加载状态 - 显示占位符
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.1f))
                        )
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = AccentColor,
                            strokeWidth = 2.dp
                        )
                    }

                    // Crop scaling fills the 48 dp square and cuts off whatever overflows it.
                    preview.thumbnail != null -> {
                        // 显示缩略图
                        Image(
                            bitmap = preview.thumbnail!!.asImageBitmap(),
                            contentDescription = "缩略图: ${file.name}",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }

                    else -> {
                        // 加载失败，显示默认图标
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.Black.copy(alpha = 0.05f))
                                .clickable { onImageClick(file) }
                        )
                        Icon(
                            imageVector = Icons.Default.Image,
                            contentDescription = "图片文件",
                            modifier = Modifier.size(28.dp),
                            tint = ImageColor
                        )
                    }
                }
            }
        } else {
            // 默认显示图片图标
            Icon(
                imageVector = Icons.Default.Image,
                contentDescription = "图片文件",
                modifier = Modifier
                    .size(48.dp)
                    .padding(top = 4.dp),
                tint = ImageColor
            )
        }

        Spacer(modifier = Modifier.width(16.dp))

        // weight(1f) gives the text column the width left after the 48 dp icon and the 16 dp
        // spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = file.name,
                color = LightText,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )

            // The full path is never cut short and wraps over as many lines as it needs.
            Text(
                text = file.absolutePath,
                color = LightText.copy(alpha = 0.7f),
                overflow = TextOverflow.Visible,
                maxLines = Int.MAX_VALUE,
                style = MaterialTheme.typography.bodySmall
            )

            // A size line appears only for image rows that have a preview entry, since fileSize
            // comes from the preview.
            if (!file.isDirectory && preview != null) {
                // 显示文件信息
                val fileSizeText = when {
                    // The thresholds are strict: exactly 1024 prints "1024 B", 1536 prints "2 KB"
                    // (1.5 rounded half up), and 1048576 prints "1024 KB". Only larger values use
                    // MB with one decimal, so 1572864 gives "1.5 MB". format uses the default
                    // locale, so the decimal separator may be a comma.
                    preview.fileSize > 1024 * 1024 -> "%.1f MB".format(preview.fileSize / (1024.0 * 1024.0))
                    preview.fileSize > 1024 -> "%.0f KB".format(preview.fileSize / 1024.0)
                    else -> "${preview.fileSize} B"
                }
                Text(
                    text = fileSizeText,
                    color = LightText.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
    // Emitted after the Row, inside the same lazy item, so one divider sits under each row.
    HorizontalDivider(
        color = Color.DarkGray.copy(alpha = 0.5f)
    )
}

/**
 * Centered prompt; what a request means is left to the caller's onRequestPermission.
 */
@Composable
fun PermissionRequestUI(
    onRequestPermission: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = "需要存储权限才能浏览文件",
            color = LightText,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(modifier = Modifier.height(16.dp))

        Button(onClick = onRequestPermission) {
            Text("授予权限")
        }
    }
}

// Legacy compatibility
@Composable
fun FileSelector(
    onImageSelected: (Bitmap) -> Unit,
    onCancel: () -> Unit
) {
    // 这个签名仅为兼容保留，只显示提示改用导航方式
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center
    ) {
        // This overload differs from the navigation one by its parameter types, so both are named
        // FileSelector. It draws only this message over a dimmed full-screen box.
        Text(
            text = "请使用导航方式集成FileSelector",
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
