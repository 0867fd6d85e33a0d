package com.branevia.tahfiz.ui

/**
 * Maps position i to key(items[i]); i outside items throws.
 */
class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
        override fun invoke(i: Int) = key(items[i])
    }
