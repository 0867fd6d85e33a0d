/*
 * Shows an Arabic warning that all progress and stars will be deleted and cannot be recovered.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

@Composable
internal fun DeleteWarning() {
    Text(
        tr("سيُحذف كل تقدّمه ونجومه ولا يمكن استرجاعها."),
        fontFamily = cairo
    )
}
