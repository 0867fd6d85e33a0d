package com.branevia.tahfiz.ui

import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Surah

/**
 * رفيق التحفيظ: يكبر مع تقدّم الحفظ، ومرحلته تُشتقّ من [surahsDone].
 */
object Buddy {
    /** نوع من أنواع الرفيق. */
    data class Kind(val id: String, val emoji: String, val name: String)

    val kinds = listOf(
        Kind("chick", "🐥", tr("كتكوت")), Kind("cat", "🐱", tr("قطة")),
        Kind("rabbit", "🐰", tr("أرنب")), Kind("turtle", "🐢", tr("سلحفاة")),
        Kind("camel", "🐪", tr("جمل")), Kind("owl", "🦉", tr("بومة")),
        Kind("sheep", "🐑", tr("خروف")), Kind("dolphin", "🐬", tr("دلفين")),
    )

    /**
     * Null when the profile's buddy id matches no kind.
     */
    fun kind(p: Profile): Kind? = kinds.firstOrNull { it.id == p.buddy }

    /** عدد السور المكتملة. */
    fun surahsDone(p: Profile): Int = Quran.surahs.count { p.surahDone(it) }

    /**
     * Stages start at 2, 5 and 10 surahs; nextAt uses the same thresholds, so change both
     * together. For example, 7 surahs gives stage 2, next at 10.
     */
    fun stage(n: Int): Int = when { n >= 10 -> 3; n >= 5 -> 2; n >= 2 -> 1; else -> 0 }

    /** عدد السور اللازم للمرحلة التالية، أو ٠ بعد آخر مرحلة. */
    fun nextAt(n: Int): Int = when { n < 2 -> 2; n < 5 -> 5; n < 10 -> 10; else -> 0 }

    /**
     * Only stages 2 and 3 get a hat.
     */
    fun hat(stage: Int): String = when (stage) { 2 -> "🎓"; 3 -> "👑"; else -> "" }

    /**
     * تشجيع على لسان الرفيق يُختار عشوائيًا: تحميس عند النجاح ومواساة عند التعثّر.
     */
    fun cheer(p: Profile, happy: Boolean): String {
        // A custom name wins. Otherwise the kind's name is used, or an empty string when no kind
        // matches.
        val n = p.buddyName.ifEmpty { kind(p)?.name.orEmpty() }
        return if (happy) listOf(
            trf("{0}: 👏 أحسنت!", n),
            trf("{0}: ما شاء الله! 🌟", n),
            trf("{0}: رائع، كمّل! 💚", n),
        ).random()
        else listOf(
            trf("{0}: يلا مرة كمان! 💪", n),
            trf("{0}: ولا يهمك، جرّب ثانية 🌱", n),
            trf("{0}: أنا معك، تقدر! 🤝", n),
        ).random()
    }
}
