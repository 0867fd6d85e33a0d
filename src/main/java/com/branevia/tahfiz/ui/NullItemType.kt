package com.branevia.tahfiz.ui

/** نوع المحتوى الافتراضي للبنود: لا شيء. */
object NullItemType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
