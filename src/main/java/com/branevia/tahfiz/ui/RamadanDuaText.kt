/*
 * Content lambda with no receiver, showing the Ramadan greeting and a reminder to log each fast;
 * excused days are kept for later make-up.
 */
package com.branevia.tahfiz.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.branevia.tahfiz.core.tr

val RamadanDuaText: @Composable () -> Unit = {
    Text(
        tr("تقبّل الله صيامكم وقيامكم. سجّلوا صيامكم كل يوم، والأيام التي أفطرتم فيها بعذر تُحفظ لتقضوها بعد رمضان."),
        fontFamily = cairo
    )
}
