/*
 * Returns null for any argument, so it fits BreadcrumbItemKey and BreadcrumbItemContentType.
 */
package com.ak.cropimage.ui.screens

object BreadcrumbNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
