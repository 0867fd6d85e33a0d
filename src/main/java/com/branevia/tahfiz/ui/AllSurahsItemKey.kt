/*
 * Turns a list index into the key of that item.
 */
package com.branevia.tahfiz.ui

class AllSurahsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
