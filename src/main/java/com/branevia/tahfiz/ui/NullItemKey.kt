package com.branevia.tahfiz.ui

/** Returns null for every item. */
object NullItemKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
