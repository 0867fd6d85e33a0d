/*
 * Wraps a composable lambda; its composable invoke just calls that lambda.
 */
package com.branevia.tahfiz.ui

import androidx.compose.runtime.Composable

/** يستدعي محتوى الثيم. */
internal class ThemeContent(private val content: @Composable () -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() = content()
}
