/*
 * Content lambda with a RowScope receiver, so it fits a Material3 button slot, showing the login
 * text through tr in cairo.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val ProfileLoginButtonText: @Composable RowScope.() -> Unit = {
    Text(tr("دخول"), fontFamily = cairo)
}
