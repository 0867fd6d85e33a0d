package com.branevia.tahfiz.ui

/** Maps an item index to the content type of the item at that index. */
class ItemContentType(
    private val map: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int) = map(items[index])
}
