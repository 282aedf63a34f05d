/*
 * Draws one row of the file list, passing the file's preview, its selected flag and a click that
 * calls viewModel.selectImage to FileListItem. Reading both State values during composition makes
 * the row recompose when the preview list or the selection changes.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import com.ak.cropimage.ui.viewmodels.FileSelectorViewModel
import java.io.File

/**
 * 绘制图片列表
 *
 * itemContent 参数定义每个项目的布局。
 * */
class FileSelectorItemContent(
    private val items: List<File>,
    private val viewModel: FileSelectorViewModel,
    private val imagePreviewListState: State<List<FileSelectorViewModel.ImagePreview>>,
    private val selectedImageState: State<File?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Directories never get a preview, and a file with no matching entry also gets null.
        val imagePreview =
            if (!file.isDirectory) imagePreviewListState.value.find { it.file == file } else null

        val isSelected = (file == selectedImageState.value)
        FileListItem(file = file, imagePreview, isSelected, onClick = { viewModel.selectImage(file)})

        //确保尽早加载缩略图
        LaunchedEffect(file) {
            if (!file.isDirectory) {
                if (imagePreview != null && imagePreview.thumbnail == null && !imagePreview.isLoading) {
                    viewModel.loadThumbnail(file)
                }
            }
        }
    }
}
