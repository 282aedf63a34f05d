/*
 * The same index-to-item adapter for keys: each index's File is passed to key.
 */
package com.ak.cropimage.ui.screens

import java.io.File

class BreadcrumbItemKey(
    private val key: (Any?) -> Any?,
    private val items:List<File>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
