/*
 * Suspending identity function that returns the given Boolean unchanged.
 */
package com.branevia.tahfiz.ui

private suspend fun reciteFlag(value: Boolean) = value
