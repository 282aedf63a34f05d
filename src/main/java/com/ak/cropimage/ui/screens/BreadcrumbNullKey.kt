package com.ak.cropimage.ui.screens

/**
 * Returns null for every item, so each breadcrumb keeps its default position-based key.
 */
object BreadcrumbNullKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
