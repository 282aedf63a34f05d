/*
 * Turns an item-based contentType function into an index-based one by looking up each index's
 * File.
 */
package com.ak.cropimage.ui.screens

import java.io.File

class BreadcrumbItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items:List<File>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
