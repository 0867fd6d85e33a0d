/*
 * Turns a per-item content-type function into a lookup by index over a list.
 */
package com.branevia.tahfiz.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
