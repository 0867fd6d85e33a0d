package com.branevia.tahfiz.ui

/** ربط دالة المفتاح مع قائمة من البنود. */
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
/**
 * An index outside items throws; key must return a non-null value.
 */
override fun invoke(index: Int): Any = key(items[index])
}
