/*
 * Done label for the reciter picker, passed through tr and drawn in cairo; RowScope fits button
 * content slots.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val ReciterPickerDoneButton: @Composable RowScope.() -> Unit = {
            Text(tr("تم"), fontFamily = cairo)
        }
