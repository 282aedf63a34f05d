/*
 * Builds a lazy-list key from both the index and its File; Compose requires keys to be unique
 * within the list.
 */
package com.ak.cropimage.ui.screens

import java.io.File

/**
 * 绘制图片列表
 *
 * key 参数为每个项目设置一个唯一的键。
 * */
class FileSelectorItemsKey(private val key: (Any?, Any?) -> Any, private val items: List<File>) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
