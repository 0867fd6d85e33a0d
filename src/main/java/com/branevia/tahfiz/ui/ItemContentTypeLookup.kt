package com.branevia.tahfiz.ui

/** ربط دالة نوع المحتوى مع قائمة من البنود. */
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
/**
 * An index outside items throws; contentType may return null.
 */
override fun invoke(index: Int): Any? = contentType(items[index])
}
