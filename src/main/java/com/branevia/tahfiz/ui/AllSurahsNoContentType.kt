/*
 * Supplies a content type function that returns null for every item.
 */
package com.branevia.tahfiz.ui

object AllSurahsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
