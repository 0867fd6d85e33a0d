/*
 * Holds fixed reward data and the rules that pick from it for one Profile. The item and badge
 * lists are built once, on first use of the object, so each tr call in them translates its text at
 * that moment. Items are looked up by id with item. newBadges runs every badge test against a
 * profile and returns the ones not yet recorded, but does not record them itself. Avatar lists and
 * feedback texts branch on isChild and girl, and p.g chooses the male or female wording.
 */
package com.branevia.tahfiz.data

import com.branevia.tahfiz.core.tr

/**
 * Shop catalogue, badges, free avatars and the recitation feedback texts. Item.only is 'g' for a
 * girls-only item and 'b' for a boys-only one. No item has the id "default", so the default theme
 * resolves to no colour.
 */
object Rewards {
    /**
     * List order is display order. Ids must stay unique, because item returns the first match.
     * Only the theme entries pass a color.
     */
    val items: List<Item> = listOf(
        Item("av_panda", "🐼", tr("باندا"), 40, Cat.AVATAR),
        Item("av_fox", "🦊", tr("ثعلب"), 40, Cat.AVATAR),
        Item("av_penguin", "🐧", tr("بطريق"), 50, Cat.AVATAR),
        Item("av_owl", "🦉", tr("بومة حكيمة"), 60, Cat.AVATAR),
        Item("av_dolphin", "🐬", tr("دلفين"), 70, Cat.AVATAR),
        Item("av_eagle", "🦅", tr("نسر"), 80, Cat.AVATAR, only = 'b'),
        Item("av_swan", "🦢", tr("بجعة"), 80, Cat.AVATAR, only = 'g'),
        Item("hat_crown", "👑", tr("تاج الحافظ"), 100, Cat.HAT),
        Item("hat_cap", "🧢", tr("قبعة"), 30, Cat.HAT, only = 'b'),
        Item("hat_bow", "🎀", tr("فيونكة"), 30, Cat.HAT, only = 'g'),
        Item("hat_glasses", "🕶️", tr("نظارة"), 40, Cat.HAT),
        Item("hat_star", "⭐", tr("نجمة"), 50, Cat.HAT),
        Item("hat_flower", "🌸", tr("زهرة"), 40, Cat.HAT, only = 'g'),
        Item("gd_palm", "🌴", tr("نخلة"), 30, Cat.GARDEN),
        Item("gd_tree", "🌳", tr("شجرة"), 25, Cat.GARDEN),
        Item("gd_fountain", "⛲", tr("نافورة"), 60, Cat.GARDEN),
        Item("gd_tent", "⛺", tr("خيمة"), 50, Cat.GARDEN),
        Item("gd_lantern", "🏮", tr("فانوس"), 40, Cat.GARDEN),
        Item("gd_well", "🪣", tr("دلو البئر"), 20, Cat.GARDEN),
        Item("th_blue", "🔵", tr("أزرق السماء"), 60, Cat.THEME, color = 0xFF1E88E5),
        Item("th_purple", "🟣", tr("بنفسجي"), 60, Cat.THEME, color = 0xFF8E24AA),
        Item("th_pink", "🩷", tr("وردي"), 60, Cat.THEME, color = 0xFFE91E63, only = 'g'),
        Item("th_orange", "🟠", tr("برتقالي"), 60, Cat.THEME, color = 0xFFF4511E),
        Item("th_teal", "🌊", tr("فيروزي"), 80, Cat.THEME, color = 0xFF00897B),
        Item("th_gold", "🟡", tr("ذهبي"), 100, Cat.THEME, color = 0xFFFFA000),
    )

    /**
     * This is a linear scan of the 25 entries. An unknown id, such as "default", gives null.
     */
    fun item(id: String): Item? = items.firstOrNull { it.id == id }

    // Fast keys "year-day" with 1 are full fast days; "both-", "qd-" and "kh-" keys don't count.
    private fun fasts(p: Profile) = p.fasts.count { (k, v) -> v == 1 && k.first().isDigit() }

    /**
     * Each test reads only counters already on the profile, so a badge qualifies as soon as its
     * threshold is reached. For example, fasts with "5-12" at 1 and "kh-5" at 1 counts one day and
     * earns fast1 only.
     */
    val badges: List<Badge> = listOf(
        Badge("ayah1", "🌱", tr("أول آية"), tr("احفظ أول آية"), { it.memorizedAyat >= 1 }),
        Badge("ayah10", "⭐", tr("عشر آيات"), tr("احفظ ١٠ آيات"), { it.memorizedAyat >= 10 }),
        Badge("ayah50", "🌟", tr("خمسون آية"), tr("احفظ ٥٠ آية"), { it.memorizedAyat >= 50 }),
        Badge("ayah100", "🏆", tr("مئة آية"), tr("احفظ ١٠٠ آية"), { it.memorizedAyat >= 100 }),
        Badge("surah1", "📖", tr("أول سورة"), tr("أتمّ سورة كاملة"), { it.surahs.isNotEmpty() }),
        Badge("surah10", "📚", tr("عشر سور"), tr("أتمّ ١٠ سور"), { it.surahs.size >= 10 }),
        Badge("perfect1", "💎", tr("تلاوة متقنة"), tr("سورة كاملة بلا خطأ"), { it.perfectSurahs >= 1 }),
        Badge("streak3", "🔥", tr("ثلاثة أيام"), tr("تلاوة ٣ أيام متتالية"), { it.bestStreak >= 3 }),
        Badge("streak7", "📅", tr("أسبوع كامل"), tr("تلاوة ٧ أيام متتالية"), { it.bestStreak >= 7 }),
        Badge("streak30", "🗓️", tr("شهر كامل"), tr("تلاوة ٣٠ يوماً متتالية"), { it.bestStreak >= 30 }),
        Badge("stars100", "✨", tr("مئة نجمة"), tr("اجمع ١٠٠ نجمة"), { it.totalStars >= 100 }),
        Badge("salah35", "🕌", tr("محافظ على الصلاة"), tr("سجّل ٣٥ صلاة"), { it.salahTotal >= 35 }),
        Badge("fast1", "🌙", tr("أول صيام"), tr("صم أول يوم في رمضان"), { fasts(it) >= 1 }),
        Badge("fast10", "🌛", tr("عشرة أيام صيام"), tr("صم ١٠ أيام من رمضان"), { fasts(it) >= 10 }),
    )

    /**
     * Ids already in p.badges are skipped, so a recorded badge is never returned twice. The result
     * keeps the order of badges.
     */
    fun newBadges(p: Profile): List<Badge> = badges.filter { it.id !in p.badges && it.test(p) }

    // Kids = Boys ∪ Girls; Adults share none of them. 🦁 and 🦋 are the gender defaults.
    val freeAvatarsBoys: List<String> = listOf("🦁", "🐯", "🐻", "🐎", "🐢", "🐝")
    /**
     * 🐢 and 🐝 also appear in the boys' list, so both genders can pick them.
     */
    val freeAvatarsGirls: List<String> = listOf("🦋", "🐰", "🐱", "🦄", "🐞", "🐢", "🐝")
    /**
     * distinct drops the second 🐢 and 🐝. That leaves 6 + 7 - 2 = 11 emoji, boys' first.
     */
    val freeAvatarsKids: List<String> = (freeAvatarsBoys + freeAvatarsGirls).distinct()
    /**
     * None of these appear in the kids' lists, so an adult and a child never share a free avatar.
     */
    val freeAvatarsAdults: List<String> = listOf("🌙", "📖", "🕌", "🌴", "🤲", "🌿")

    /**
     * An adult gets the adult list whatever girl says. A child gets the girls' or boys' list,
     * never the combined freeAvatarsKids.
     */
    fun freeAvatars(p: Profile): List<String> =
        if (!p.isChild) freeAvatarsAdults else if (p.girl) freeAvatarsGirls else freeAvatarsBoys

    /** The ayah was perfect on the first try. */
    fun praise(p: Profile): String =
        if (p.isChild) listOf(
            p.g(tr("ما شاء الله! أحسنت 🌟"), tr("ما شاء الله! أحسنتِ 🌟")),
            p.g(tr("ممتاز يا بطل! 🏆"), tr("ممتازة يا بطلة! 🏆")),
            p.g(tr("رائع! حفظك قوي 💪"), tr("رائع! حفظكِ قوي 💪")),
        ).random()
        else listOf(
            p.g(tr("أحسنت، بارك الله فيك"), tr("أحسنتِ، بارك الله فيكِ")),
            tr("ما شاء الله، تلاوة متقنة"),
        ).random()

    /** The ayah was finished after a self-correction. */
    fun selfCorrect(p: Profile): String =
        if (p.isChild) p.g(tr("أحسنت! صحّحت بنفسك 👍"), tr("أحسنتِ! صحّحتِ بنفسكِ 👍"))
        else p.g(tr("أحسنت، صحّحت بنفسك"), tr("أحسنتِ، صحّحتِ بنفسكِ"))

    /** A wrong word was heard. */
    fun tryAgain(p: Profile): String =
        if (p.isChild) p.g(tr("حاول مرة أخرى 🌱"), tr("حاولي مرة أخرى 🌱"))
        else p.g(tr("راجع هذه الكلمة"), tr("راجعي هذه الكلمة"))

    /** A word was skipped. */
    fun forgot(p: Profile): String =
        if (p.isChild) p.g(tr("نسيت كلمة، تذكّر 🤔"), tr("نسيتِ كلمة، تذكّري 🤔"))
        else p.g(tr("فاتتك كلمة، أعد قراءتها"), tr("فاتتكِ كلمة، أعيدي قراءتها"))
}
