/*
 * Gives every row the null content type; an out-of-range index throws.
 */
package com.ak.cropimage.ui.screens

import java.io.File

class FileSelectorItemsContentType(private val items: List<File>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
