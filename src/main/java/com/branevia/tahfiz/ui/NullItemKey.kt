package com.branevia.tahfiz.ui

/** Mengembalikan null bagi setiap item. */
object NullItemKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
