/*
 * Shows the profile's weekly point total, its rank when a board is loaded, and a caption that
 * depends on the age group. It then adds tappable prompts when no age group is set or when a
 * child's name is hidden. The function only reads board and ag. Its only write is setting askPin
 * to true, and the prompt for a missing age group navigates to the profile editor instead.
 */
package com.branevia.tahfiz.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Heroes
import com.branevia.tahfiz.data.Profile

@Composable
private fun HeroesColumnContent(
    prof: Profile,
    acc: Color,
    board: MutableState<Board?>,
    ag: MutableState<String>,
    askPin: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            trf("نقاطك هذا الأسبوع: {0} ⭐", ar(Heroes.weekPts(prof))),
            fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = cairo,
        )
        val b = board.value
        // The rank appears only when the board has one and the viewed group ag equals the
        // profile's own group, so a rank from another group's board is never shown as this
        // profile's.
        if (b?.myRank != null && ag.value == prof.ageGroup) {
            Text(
                trf("ترتيبك: {0} من {1}", ar(b.myRank), ar(b.total)),
                fontSize = 14.sp, fontFamily = cairo)
        }
        // الشرح يختلف حسب الفئة العمرية
        val caption = tr(
            if (prof.ageGroup == "3-4")
                "تجمع النقاط بالاستماع للآيات وترديدها، وبالتسميع كل يوم."
            else
                "تجمع النقاط بالتسميع الصحيح، والمراجعة، والمواظبة كل يوم. " +
                    "تبدأ المسابقة من جديد كل أسبوع."
        )
        Text(caption, color = C.muted, fontSize = 12.sp, fontFamily = cairo)
        // An empty ageGroup means no group is chosen, and the caption above then takes the longer
        // general text, since only "3-4" selects the short one.
        if (prof.ageGroup.isEmpty()) {
            Text(
                tr("اطلب من أهلك اختيار عمرك لتدخل المسابقة"),
                fontSize = 13.sp, color = acc, fontWeight = FontWeight.Bold,
                fontFamily = cairo, textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { Nav.go(Route.EditProfile(prof.id)) },
            )
        }
        // This prompt is shown only for children who have an age group but whose heroPublic is
        // false. Tapping it sets askPin instead of navigating, so the response is left to whatever
        // observes that state.
        if (prof.isChild && prof.ageGroup.isNotEmpty() && !prof.heroPublic) {
            Text(
                prof.g(
                    tr("👤 اسمك لا يظهر للآخرين، يظهر «بطل». لإظهار اسمك الأول اطلب من أهلك ←"),
                    tr("👤 اسمكِ لا يظهر للآخرين، يظهر «بطلة». لإظهار اسمكِ الأول اطلبي من أهلكِ ←")
                ),
                fontSize = 13.sp, color = acc, fontFamily = cairo,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { askPin.value = true },
            )
        }
    }
}
