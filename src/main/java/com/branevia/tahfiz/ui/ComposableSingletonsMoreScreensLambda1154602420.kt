/*
 * Renders the About section: a section title, then one multi-line block about the app, its offline
 * on-device recitation recognition and its credits, in small muted text.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.core.tr

internal object ComposableSingletonsMoreScreensLambda1154602420 {
    val aboutSection: @Composable () -> Unit = {
        Column {
            SectionTitle(tr("عن التطبيق"))
            // The template holds a {0} slot, and trf receives the version string as its only extra
            // argument; embedded newlines split the lines, so the whole block stays one Text.
            val s = trf("تحفيظ وتسميع القرآن — الإصدار {0}\nالتعرّف على التلاوة يعمل بالكامل على الجهاز بدون إنترنت.\nنص المصحف: الرسم العثماني برواية حفص عن عاصم.\nصفحات المصحف: مصحف المدينة النبوية.\n\nتطوير: شركة المثال للبرمجيات\nفريق العمل: المهندس فلان الفلاني | فلانة الفلاني\nwebsite.example\n\nشكر ومصادر:\n• نص المصحف وأحكام التجويد وخطوط صفحات مصحف المدينة والتلاوات المتصلة: مؤسسة القرآن (Quran.com) ومجمع الملك فهد لطباعة المصحف الشريف\n• تلاوات الآيات: EveryAyah.com\n• نموذج التعرّف على الصوت: NVIDIA FastConformer (CC BY 4.0)\n• الخطوط: خط مصحف المدينة من مجمع الملك فهد لطباعة المصحف الشريف، وخط Cairo (SIL OFL)", "1.0.3")
            Text(s, color = C.muted, fontSize = 13.sp, fontFamily = cairo)
        }
    }
}
