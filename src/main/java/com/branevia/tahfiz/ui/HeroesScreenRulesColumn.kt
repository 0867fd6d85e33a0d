/*
 * Lists six one-line feature highlights as a scrollable vertical stack of cairo-font text, each
 * line passed through tr before display.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branevia.tahfiz.core.tr

@Composable
fun HeroesScreenRulesColumn() {
    // The scroll state is remembered so the offset survives recomposition; without verticalScroll,
    // lines past the available height could not be reached.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each string goes through tr as the list is built on every composition, then renders at
        // 14sp; spacedBy puts 8dp between neighbours, so six lines get five gaps totalling 40dp.
        listOf(
            tr("🐣 رفيق الحفظ: حيوان صغير يفرح مع طفلك ويشجعه، ويكبر كلما حفظ سورة."),
            tr("📒 ألبوم ملصقات السور، واحتفال بالألعاب النارية عند إتمام كل سورة."),
            tr("🎙️ اسمع صوتك بعد التسميع، وأرسل التلاوة أو شهادة الإتمام للعائلة."),
            tr("👨‍👩‍👧 تحدّي العائلة الأسبوعي، وتقرير الأسبوع للأهل كل جمعة."),
            tr("🌙 رمضان للكبار: تسجيل الصيام والقضاء، وختمة رمضان جزءاً كل يوم."),
            tr("🌾 المزرعة أسهل: سقاية واحدة تكفي، والطلبات تجهز خلال دقائق."),
        ).forEach { line ->
            Text(line, fontSize = 14.sp, fontFamily = cairo)
        }
    }
}
