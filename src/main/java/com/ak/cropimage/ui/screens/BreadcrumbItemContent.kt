/*
 * Renders one breadcrumb entry: the file name as a rounded, clickable label that passes the file
 * to onDirectoryClick, then a dimmed " > " separator unless the file is the last element of path.
 */
package com.ak.cropimage.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * 绘制面包屑项
 *
 * 使用 items 函数循环生成面包屑项。
 *
 * 使用 clickable 修饰符来添加点击事件。
 *
 * 使用 Text 组件来显示文件名称。
 *
 * 使用 if 语句来判断是否显示分隔符。
 * */
class BreadcrumbItemContent(
    private val items: List<File>, private val onDirectoryClick: (File) -> Unit, private val path: List<File>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        //item 可以是 file 或 directory
        val item = items[index]

        // The clip comes before clickable, so the click ripple stays inside the rounded corners.
        // An empty name, as for a filesystem root, falls back to the root label.
        Text(modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .clickable{
                onDirectoryClick(item)
            }
            .padding(horizontal = 4.dp, vertical = 2.dp), text = item.name.ifEmpty { "根目录" }, style = MaterialTheme.typography.bodySmall, color = LightText, fontWeight = FontWeight.Medium
        )

        // The separator test compares Files by path equality against path.last(), which throws on
        // an empty path. The index comes from items, not path.
        if (item != path.last()) {
            Text(text = " > ", style = MaterialTheme.typography.bodySmall, color = LightText.copy(alpha = 0.7f))
        }
    }
}
