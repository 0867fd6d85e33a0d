/*
 * Runs a farm mini-game whose state is kept per profile in a JSON file and exposed as Compose
 * state. open loads a profile's FarmState once, and each action goes through update, which
 * replaces state and writes it back. tick advances crop growth, rot and deaths from elapsed
 * wall-clock time, so looks are current only after a tick. The level comes from the memorized
 * verse count and unlocks plots, animal slots, crops and products. Coins come from selling barn
 * items, the daily hot item and seeded daily orders, and init must run before open or save.
 */
package com.branevia.tahfiz.data

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.branevia.tahfiz.core.tr
import com.branevia.tahfiz.core.trf
import java.io.File
import java.util.Random
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** أقصى عدد مربعات في المزرعة. */
const val MAX_PLOTS = 36

/**
 * لعبة المزرعة 🌾:
 *  • للمزروعات: سقيٌ فنضج، وللحيوانات: علفٌ فإنتاج.
 *  • المستوى يأتي من عدد الآيات المحفوظة، والعملات من آيات اليوم.
 *  • النمو والتلف والموت تُحسب من الوقت المنقضي عند كل تحديث (دالة tick).
 */
object Farm {

    /**
     * Daily coin allowance per verse recited today; see earnLeft.
     */
    const val EARN_PER_AYAH = 15

    // ───────── الأزمنة ─────────
    private const val MIN = 60_000L
    private const val HOUR = 60 * MIN

    const val RIPE_ROT = 48 * HOUR       // الناضج غير الشجري يتلف بعد يومين إن لم يُحصد
    const val PLANT_DIE = 36 * HOUR      // الشتلة غير المسقية تموت بعد هذي المهلة
    const val ANIMAL_SICK = 36 * HOUR    // الجوع يصبح مرضاً بعد هذي المهلة
    const val ANIMAL_DIE = 3 * 24 * HOUR // وإن أُهمل 3 أيام يموت نهائياً
    const val ANIMAL_HUNGRY = 6 * HOUR

    const val WATER_COST = 1
    const val SPRINKLER_PRICE = 400
    const val SPRINKLER_LEVEL = 8
    const val DOG_PRICE = 150
    const val DOG_LEVEL = 5
    const val ORDER_FAST_MIN = 20   // حدّ الطلبات السريعة والذهبية بدقائق النضوج
    const val ORDER_GOLD_MIN = 60

    // ───────── المحاصيل ─────────
    // stageMin = دقائق نموّ كل مرحلة.
    // الأشجار لا تتلف بعد النضج، وتعود بعد الحصاد إلى المرحلة السابقة للنضج.
    val crops: List<Crop> = buildList {
        // These local helpers fix the kind. Their arguments are id, emoji, name, seed price,
        // minutes per stage, sell price and unlock level, in Crop's field order.
        fun veg(id: String, emoji: String, name: String, seed: Int, stageMin: Int, sell: Int, level: Int) =
            add(Crop(id, emoji, name, CropKind.VEG, seed, stageMin, sell, level))
        fun tree(id: String, emoji: String, name: String, seed: Int, stageMin: Int, sell: Int, level: Int) =
            add(Crop(id, emoji, name, CropKind.TREE, seed, stageMin, sell, level))
        fun flower(id: String, emoji: String, name: String, seed: Int, stageMin: Int, sell: Int, level: Int) =
            add(Crop(id, emoji, name, CropKind.FLOWER, seed, stageMin, sell, level))
        // ── خضار ──
        veg("carrot", "🥕", tr("جزر"), 5, 3, 11, 1)
        // A vegetable needs three stages from one watering, e.g. tomato 3 × 6 = 18 minutes, which
        // readyMin reports.
        veg("tomato", "🍅", tr("بندورة"), 8, 6, 15, 1)
        veg("lettuce", "🥬", tr("خس"), 6, 5, 12, 2)
        veg("cucumber", "🥒", tr("خيار"), 10, 8, 17, 2)
        veg("corn", "🌽", tr("ذرة"), 12, 15, 20, 3)
        veg("strawberry", "🍓", tr("فريز"), 20, 12, 30, 3)
        veg("eggplant", "🍆", tr("باذنجان"), 14, 20, 23, 4)
        veg("potato", "🥔", tr("بطاطا"), 15, 30, 24, 5)
        veg("chili", "🌶️", tr("فليفلة حارّة"), 18, 40, 28, 6)
        veg("watermelon", "🍉", tr("بطيخ"), 30, 45, 43, 7)
        veg("pumpkin", "🎃", tr("يقطين"), 35, 60, 50, 9)
        // ── أشجار مثمرة ──
        tree("pear", "🍐", tr("شجرة إجاص"), 60, 60, 6, 4)
        // A harvested tree restarts at stage 2, so each repeat crop takes one stage, e.g. 60
        // minutes for the apple.
        tree("apple", "🍎", tr("شجرة تفاح"), 80, 60, 7, 6)
        tree("grapes", "🍇", tr("دالية عنب"), 90, 75, 8, 8)
        tree("orange", "🍊", tr("شجرة برتقال"), 110, 90, 9, 10)
        tree("lemon", "🍋", tr("شجرة ليمون"), 120, 90, 9, 12)
        tree("peach", "🍑", tr("شجرة دراق"), 140, 100, 10, 14)
        tree("cherry", "🍒", tr("شجرة كرز"), 170, 120, 12, 16)
        tree("mango", "🥭", tr("شجرة مانغو"), 200, 140, 14, 19)
        tree("coconut", "🥥", tr("شجرة جوز الهند"), 240, 160, 16, 22)
        tree("dates", "🌴", tr("نخلة تمر"), 300, 180, 20, 25)
        // ── ورود وأزهار ──
        flower("tulip", "🌷", tr("توليب"), 6, 4, 12, 1)
        flower("sunflower", "🌻", tr("دوّار الشمس"), 10, 10, 17, 2)
        flower("rose", "🌹", tr("ورد جوري"), 16, 20, 25, 4)
        flower("blossom", "🌸", tr("زهر الكرز"), 22, 30, 33, 6)
        flower("hibiscus", "🌺", tr("كركديه"), 28, 40, 41, 9)
        flower("rosette", "🏵️", tr("وردة ملكية"), 34, 50, 49, 11)
        flower("bouquet", "💐", tr("باقة ورد"), 45, 70, 63, 15)
    }

    // ───────── الحيوانات ─────────
    val animalTypes: List<AnimalType> = listOf(
        AnimalType("cat", "🐈", tr("قطة المزرعة"), 30, 1, "luck", "🍀", tr("حظ"), 60, 2, 1),
        AnimalType("chicken", "🐔", tr("دجاجة"), 40, 2, "egg", "🥚", tr("بيض"), 20, 4, 2),
        AnimalType("duck", "🦆", tr("بطّة"), 60, 3, "duckegg", "🥚", tr("بيض بط"), 35, 5, 3),
        AnimalType("sheep", "🐑", tr("خاروف"), 90, 4, "wool", "🧶", tr("صوف"), 60, 7, 4),
        AnimalType("goat", "🐐", tr("ماعز"), 120, 5, "cheese", "🧀", tr("جبنة"), 90, 8, 6),
        AnimalType("cow", "🐄", tr("بقرة"), 160, 6, "milk", "🥛", tr("حليب"), 120, 10, 7),
        AnimalType("pigeon", "🕊️", tr("حمامة"), 100, 3, "pegg", "🥚", tr("بيض حمام"), 60, 6, 8),
        AnimalType("bee", "🐝", tr("خلية نحل"), 220, 4, "honey", "🍯", tr("عسل"), 180, 9, 10),
        AnimalType("turkey", "🦃", tr("ديك رومي"), 200, 6, "bigegg", "🥚", tr("بيض كبير"), 150, 11, 13),
        AnimalType("peacock", "🦚", tr("طاووس"), 350, 8, "pfeather", "✨", tr("ريش ملوّن"), 240, 15, 17),
        AnimalType("horse", "🐎", tr("حصان"), 450, 10, "ride", "🏇", tr("جولة ركوب"), 240, 18, 20),
        AnimalType("camel", "🐫", tr("جمل"), 600, 12, "camelmilk", "🥛", tr("حليب نوق"), 300, 22, 24)
    )

    /**
     * Throws for an unknown id. decode drops animals of unknown types, so stored animals resolve.
     */
    fun animalType(id: String): AnimalType = animalTypes.first { it.id == id }

    /**
     * Returns null for null or unknown ids, which is how the code below tells crops apart from
     * animal products.
     */
    fun crop(id: String?) = crops.firstOrNull { it.id == id }

    // ───────── المستوى من الحفظ ─────────
    val levelAyat = listOf(
        0, 5, 12, 20, 30, 45, 60, 80, 100, 130, 170, 220, 280, 350, 430,
        520, 620, 740, 880, 1050, 1250, 1500, 1800, 2150, 2600, 3100, 3700, 4400, 5300,
        6236
    )

    /**
     * There are 30 levels, one per threshold in levelAyat.
     */
    val maxLevel get() = levelAyat.size

    /**
     * Counts the thresholds already reached. Example: 25 memorized meets 0, 5, 12 and 20, giving
     * index 3 and so level 4; 0 memorized gives level 1.
     */
    fun level(p: Profile): Int =
        levelAyat.indexOfLast { p.memorizedAyat >= it } + 1

    /**
     * Level l's next threshold sits at index l, and the result is null at level 30. Example: level
     * 4 needs 30 verses for level 5.
     */
    fun nextLevelAyat(p: Profile): Int? = levelAyat.getOrNull(level(p))

    /**
     * Checked from the top so each band takes the highest matching name.
     */
    fun levelName(l: Int): String = when {
        l >= 30 -> tr("مزرعة الختم 🏆")
        l >= 25 -> tr("مزرعة القصر 🏰")
        l >= 20 -> tr("مزرعة كبيرة 🚜")
        l >= 15 -> tr("مزرعة الوادي 🏞️")
        l >= 10 -> tr("مزرعة النهر 🌊")
        l >= 5 -> tr("مزرعة الحقول 🌾")
        else -> tr("مزرعة صغيرة 🌱")
    }

    // ───────── أراضٍ تُفتح بالمستوى (المستوى 1 = 7 أراضٍ) ─────────
    fun plotsOpen(l: Int) = (l + 6).coerceAtMost(MAX_PLOTS)

    /**
     * Gives the lowest level at which plot index i opens, the inverse of plotsOpen: index 6 opens
     * at level 1, index 10 at 5 and index 35 at 30.
     */
    fun plotLevel(i: Int) = (i - 5).coerceAtLeast(1)
    fun animalSlots(l: Int) = 2 + l

    // ───────── سقف العملات اليومي ─────────
    fun earnLeft(p: Profile, day: Long) =
        p.today() * EARN_PER_AYAH - if (state.earnDay == day) state.earnToday else 0

    /**
     * Resets the running total on a new day before adding n. Example: if p.today() is 4, earnLeft
     * allows 60; after noteEarned(25) the same day it gives 35.
     */
    fun noteEarned(n: Int, day: Long) = update {
        it.copy(earnDay = day, earnToday = (if (it.earnDay == day) it.earnToday else 0) + n)
    }

    // ───────── حالة المزرعة (تحفظ لكل متدارسة) ─────────
    enum class PlotLook { LOCKED, EMPTY, THIRSTY, DROOPING, GROWING, RIPE, DEAD }
    enum class AnimalLook { HAPPY, READY, HUNGRY, SICK, DEAD }

    private lateinit var dir: File
    /**
     * Profile whose file backs state. When it is null, save keeps the change in memory only.
     */
    private var loadedFor: String? = null
    /**
     * Current profile's farm, held as Compose state so the UI follows every update.
     */
    var state by mutableStateOf(FarmState())
        private set

    fun init(ctx: Context) {
        dir = File(ctx.filesDir, "farm").apply { mkdirs() }
    }

    /**
     * Forgets the loaded profile so the next open re-reads its file.
     */
    fun reload() {
        loadedFor = null
        state = FarmState()
    }

    /**
     * Loads only when the profile changes. A missing or unreadable file yields a fresh FarmState.
     */
    fun open(profileId: String): FarmState {
        if (loadedFor != profileId) {
            loadedFor = profileId
            state = runCatching {
                decode(JSONObject(File(dir, "$profileId.json").readText()))
            }.getOrDefault(FarmState())
        }
        return state
    }

    /**
     * Writes a .tmp file and renames it over the JSON rather than writing in place. Write failures
     * are swallowed, and the in-memory state still changes.
     */
    private fun save(f: FarmState) {
        state = f
        val id = loadedFor ?: return
        runCatching {
            val tmp = File(dir, "$id.tmp")
            tmp.writeText(encode(f).toString())
            tmp.renameTo(File(dir, "$id.json"))
        }
    }

    /** يعدّل الحالة ويحفظها. */
    fun update(f: (FarmState) -> FarmState) = save(f(state))

    // ───────── المحرّك: يحسب النمو والتلف والموت من الوقت المنقضي ─────────
    fun tick(now: Long = System.currentTimeMillis()) {
        // Set only when a plot or animal changed, so an idle tick doesn't write the file.
        var changed = false
        val newPlots = state.plots.map { p ->
            var pp = p
            val c = crop(p.crop)
            if (c != null && !pp.dead) {
                // النضج يجري وحده من لحظة السقي حتى ولو أُغلق التطبيق.
                // تبدأ الفترة الجديدة فوراً، فإذا عاد المستخدم بعد مدة تتراكم أوقاتها بدقة.
                val stageLen = c.stageMin * MIN
                // Time the last completed stage finished, which becomes the new since.
                var readySince = 0L
                // One watering carries a plant through all three stages: stages 1 and 2 keep
                // wateredAt as their start, and only reaching 3 clears it. Example: carrot with
                // 3-minute stages, watered at t and ticked at t+10 min, completes stages at t+3,
                // t+6 and t+9, leaving stage 3 with since t+9.
                while (pp.stage < 3 && pp.wateredAt > 0L && now >= pp.wateredAt + stageLen) {
                    readySince = pp.wateredAt + stageLen
                    pp = pp.copy(
                        stage = pp.stage + 1,
                        wateredAt = if (pp.stage + 1 < 3) readySince else 0L,
                        since = readySince
                    )
                }
                // عطش طويل يقتل الشتلة
                if (pp.stage < 3 && pp.wateredAt == 0L && now - pp.since > PLANT_DIE) pp = pp.copy(dead = true)
                // نضجٌ مُهمَل يفسد، إلا الأشجار
                if (pp.stage == 3 && c.kind != CropKind.TREE && now - pp.since > RIPE_ROT)
                    pp = pp.copy(dead = true)
                if (pp != p) changed = true
            }
            pp
        }
        val newAnimals = state.animals.map { a ->
            var aa = a
            // Death counts from hungerStart, the moment food ran out: 72 hours, or 144 with the
            // dog.
            if (!aa.dead && hungry(aa, now)) {
                // الجوع الطويل يقتل، والكلب يضاعف المهلة
                if (now - hungerStart(aa) > guard() * ANIMAL_DIE) aa = aa.copy(dead = true)
            }
            if (aa != a) changed = true
            aa
        }
        // Plots and animals are replaced together from the same state snapshot.
        if (changed) save(state.copy(plots = newPlots, animals = newAnimals))
    }

    /**
     * Order matters: a locked plot shows LOCKED whatever it holds, and a dead plot shows DEAD
     * before its stage is checked.
     */
    fun look(i: Int, p: Plot, level: Int, now: Long): PlotLook = when {
        i >= plotsOpen(level) -> PlotLook.LOCKED
        p.crop == null -> PlotLook.EMPTY
        p.dead -> PlotLook.DEAD
        p.stage >= 3 -> PlotLook.RIPE
        p.wateredAt == 0L ->
            // عطش طال 18 ساعة: تذبل قبل أن تموت
            if (now - p.since > 18 * HOUR) PlotLook.DROOPING else PlotLook.THIRSTY
        else -> PlotLook.GROWING
    }

    /** تقدّم النضج 0..1 للمرحلة الحالية. */
    fun stageProgress(p: Plot, now: Long): Float {
        val c = crop(p.crop) ?: return 0f
        if (p.wateredAt == 0L) return 0f   // لا تنمو قبل السقي
        // Example: stageMin 6 and watered 3 minutes ago gives 0.5. Past the end it stays at 1
        // until tick advances the stage.
        return ((now - p.wateredAt).toFloat() / (c.stageMin * MIN)).coerceIn(0f, 1f)
    }

    /** دقائق نضوج المحصول المتبقية. */
    fun minutesLeft(p: Plot, now: Long): Int {
        val c = crop(p.crop) ?: return 0
        // This is zero when unwatered, so only the whole stages still ahead count.
        // coerceAtLeast(0) keeps an overdue stage from going negative.
        val inStage = if (p.wateredAt != 0L) p.wateredAt + c.stageMin * MIN - now else 0L
        // Adding MIN - 1 rounds the current stage's milliseconds up to whole minutes. Example:
        // stageMin 11, stage 1, 90 s into the stage gives 10 + 11 = 21.
        return ((inStage + MIN - 1) / MIN).toInt().coerceAtLeast(0) +
                (2 - p.stage).coerceAtLeast(0) * c.stageMin
    }

    // ───────── الأفعال ─────────
    fun plant(i: Int, c: Crop, now: Long = System.currentTimeMillis()) = update {
        // Replaces plot i outright, whatever it held.
        it.copy(plots = it.plots.mapIndexed { j, p -> if (j == i) Plot(c.id, 0, 0, now) else p })
    }

    /**
     * Only planted, living, unripe, dry plots change; otherwise the state is saved unchanged.
     */
    fun water(i: Int, now: Long = System.currentTimeMillis()) = update {
        it.copy(plots = it.plots.mapIndexed { j, p ->
            if (j == i && p.crop != null && !p.dead && p.stage < 3 && p.wateredAt == 0L)
                p.copy(wateredAt = now) else p
        })
    }

    /** ري الأراضي الجافة دفعة واحدة بدل النقر مرة مرة. */
    fun waterAllFree(now: Long = System.currentTimeMillis()): Int {
        // Counted inside the mapping lambda, which update runs once.
        var watered = 0
        update {
            it.copy(plots = it.plots.map { p ->
                if (p.crop != null && !p.dead && p.stage < 3 && p.wateredAt == 0L) {
                    watered++
                    p.copy(wateredAt = now)
                } else p
            })
        }
        return watered
    }

    /** حصاد ناضج: ينقل المحصول إلى المخزن. */
    fun harvest(i: Int, now: Long = System.currentTimeMillis()): Crop? {
        // Returns null without saving for empty, dead or unripe plots. c is resolved before the
        // update so the barn key is known.
        val p = state.plots[i]; val c = crop(p.crop) ?: return null
        if (p.dead || p.stage < 3) return null
        // Trees return to stage 2 with wateredAt 0, so one more watering plus one stage ripens
        // them; other crops leave an empty plot.
        update {
            it.copy(
                plots = it.plots.mapIndexed { j, q ->
                    if (j != i) q
                    else if (c.kind == CropKind.TREE)
                    // الشجرة تبقى: ترجع للمرحلة السابقة ويُنضجها سقيٌ جديد
                        q.copy(stage = 2, wateredAt = 0, since = now)
                    else Plot()
                },
                barn = it.barn + (c.id to (it.barn[c.id] ?: 0) + 1),
                harvests = it.harvests + 1
            )
        }
        return c
    }

    fun clear(i: Int) = update {
        it.copy(plots = it.plots.mapIndexed { j, p -> if (j == i) Plot() else p })
    }

    // ───────── الحيوانات ─────────
    // الكلب يضاعف مهلة المرض والموت من الجوع.
    private fun guard() = if (state.dog) 2 else 1

    /**
     * A zero readyAt means hunger began at needSince, as after buying or collecting. Otherwise the
     * animal is fed until readyAt and hungry from then on.
     */
    fun hungry(a: Animal, now: Long) = a.readyAt == 0L || now >= a.readyAt
    fun hungerStart(a: Animal) = if (a.readyAt == 0L) a.needSince else a.readyAt
    /**
     * An uncollected product also makes the animal hungry, since both start at readyAt.
     */
    fun productReady(a: Animal, now: Long) = a.readyAt > 0 && now >= a.readyAt

    /**
     * READY shows for the first 36 hours after readyAt, and after that the same animal falls
     * through to SICK or HUNGRY. Example, 40 h after readyAt: SICK without the dog, HUNGRY with it
     * until 72 h.
     */
    fun look(a: Animal, now: Long): AnimalLook = when {
        a.dead -> AnimalLook.DEAD
        productReady(a, now) && now - a.readyAt < ANIMAL_SICK -> AnimalLook.READY
        hungry(a, now) && now - hungerStart(a) > guard() * ANIMAL_SICK -> AnimalLook.SICK
        hungry(a, now) -> AnimalLook.HUNGRY
        else -> AnimalLook.HAPPY
    }

    /**
     * A new animal gets the first 8 characters of a random UUID as id, readyAt 0 and needSince
     * now, so it starts hungry.
     */
    fun buyAnimal(t: AnimalType, now: Long = System.currentTimeMillis()) = update {
        it.copy(animals = it.animals + Animal(UUID.randomUUID().toString().take(8), t.id, 0, now))
    }

    /** جمع إنتاج الحيوان إلى المخزن؛ بعده يجوع من جديد. */
    fun collect(id: String, now: Long = System.currentTimeMillis()): AnimalType? {
        // Returns null without saving if the animal is missing, dead or not ready.
        val a = state.animals.firstOrNull { it.id == id } ?: return null
        if (a.dead || !productReady(a, now)) return null
        val t = animalType(a.type)
        // needSince takes the old readyAt, so hunger keeps counting from when the product became
        // ready, not from collection.
        update {
            it.copy(
                animals = it.animals.map { b ->
                    if (b.id == id) b.copy(readyAt = 0, needSince = a.readyAt) else b
                },
                barn = it.barn + (t.product to (it.barn[t.product] ?: 0) + 1)
            )
        }
        return t
    }

    /** العلف يُشبع الحيوان حتى موعد إنتاجه التالي. */
    fun feed(id: String, now: Long = System.currentTimeMillis()) {
        // Sets the next product time to now plus the type's cycle in minutes. An unknown id does
        // nothing.
        val a = state.animals.firstOrNull { it.id == id } ?: return
        val t = animalType(a.type)
        update {
            it.copy(animals = it.animals.map { b ->
                if (b.id == id) b.copy(readyAt = now + t.everyMin * MIN, needSince = 0) else b
            })
        }
    }

    fun remove(id: String) = update {
        it.copy(animals = it.animals.filter { it.id != id })
    }

    // ───────── البيع ─────────
    fun sellPrice(item: String): Int =
        crop(item)?.sell ?: animalTypes.firstOrNull { it.product == item }?.sell ?: 0

    /**
     * In these lookups crop ids win over product ids, and unknown items get a generic box.
     */
    fun emoji(item: String): String =
        crop(item)?.emoji ?: animalTypes.firstOrNull { it.product == item }?.productEmoji ?: "📦"

    /** اسم الغلّة بلا «شجرة/دالية/نخلة». */
    fun name(item: String): String =
        crop(item)?.name
            ?.removePrefix(tr("شجرة "))
            ?.removePrefix(tr("دالية "))
            ?.removePrefix(tr("نخلة "))
            ?: animalTypes.firstOrNull { it.product == item }?.productName ?: item

    /** صنف اليوم المطلوب: يُباع بضعف سعره. */
    fun hotItem(day: Long, level: Int): String {
        // Unlocked crop ids come first, then unlocked products, in catalogue order, so the pick
        // depends only on day and level.
        val all = crops.filter { it.level <= level }.map { it.id } +
                animalTypes.filter { it.level <= level }.map { it.product }
        // The index moves by 7 per day. Example: with 5 items, day 10 gives 73 % 5 = 3.
        return all[((day * 7 + 3) % all.size).toInt()]
    }

    fun priceToday(item: String, day: Long, level: Int): Int =
        sellPrice(item) * if (item == hotItem(day, level)) 2 else 1

    /** يبيع من المخزن ويعيد العملات المكتسبة. */
    fun sell(item: String, count: Int, day: Long, level: Int): Int {
        // count is clamped to what is owned, and nothing is saved when the result is zero or less.
        val owned = state.barn[item] ?: 0
        val n = count.coerceAtMost(owned)
        if (n <= 0) return 0
        val value = priceToday(item, day, level) * n
        // Zero counts are dropped from the barn.
        update {
            it.copy(
                barn = (it.barn + (item to owned - n)).filterValues { v -> v > 0 },
                earned = it.earned + value
            )
        }
        return value
    }

    /** دقائق تجهيز الغلّة: نضوج المحصول كاملاً أو دورة إنتاج الحيوان. */
    fun readyMin(item: String): Int {
        // Full ripening time from one watering: three stages for crops, and one for trees because
        // a harvested tree restarts at stage 2.
        val c = crop(item)
        if (c != null) return if (c.kind == CropKind.TREE) c.stageMin else c.stageMin * 3
        return animalTypes.firstOrNull { it.product == item }?.everyMin ?: 0
    }

    // ───────── طلبات الزبائن (ثابتة لكل يوم ومستوى) ─────────
    fun orders(day: Long, level: Int): List<Order> {
        // Seeded from day and level, so the same three orders appear all day. The order of rng
        // calls below decides every pick, so reordering them changes the orders shown for a given
        // day.
        val rng = Random(31 * day + level)
        fun fast(pool: List<String>, max: Int): List<String> =
            pool.filter { Farm.readyMin(it) <= max }.ifEmpty { pool.sortedBy { Farm.readyMin(it) }.take(1) }
        fun pick(rng: Random, pool: List<String>) = pool[rng.nextInt(pool.size)]
        fun value(need: Map<String, Int>) = need.entries.sumOf { (k, v) -> Farm.sellPrice(k) * v }

        // Vegetables and flowers, meaning all non-tree crops.
        val veg = crops.filter { it.level <= level && it.kind != CropKind.TREE }.map { it.id }
        val quick = fast(veg, ORDER_FAST_MIN)
        val gold = fast(veg, ORDER_GOLD_MIN)
        // Only trees whose one-stage ripening fits the gold limit are included.
        val trees = crops.filter { it.level <= level && it.kind == CropKind.TREE && it.stageMin <= ORDER_GOLD_MIN }
            .map { it.id }
        val products = animalTypes.filter { it.level <= level }.map { it.product }
        val quickProducts = products.filter { readyMin(it) <= ORDER_FAST_MIN }
        val goldProducts = products.filter { readyMin(it) <= ORDER_GOLD_MIN }

        // First order: 2 or 3 of one quick item.
        val first = mapOf(pick(rng, quick) to rng.nextInt(2) + 2)
        // Two put calls with the same key collapse into one entry holding the later count.
        val second = buildMap {
            put(pick(rng, quick), 2)
            if (quickProducts.isNotEmpty()) put(pick(rng, quickProducts), rng.nextInt(2) + 1)
            else put(pick(rng, quick), 2)
        }
        val third = buildMap {
            put(pick(rng, gold), 3)
            if (trees.isNotEmpty()) put(pick(rng, trees), 2)
            if (goldProducts.isNotEmpty()) put(pick(rng, goldProducts), 2)
        }
        // Rewards use integer math on base sell value. Example: 3 carrots at 11 give 33 × 13 / 10
        // = 42. The third order pays 1.6× plus 25.
        return listOf(
            Order(1, first, value(first) * 13 / 10),
            Order(2, second, value(second) * 13 / 10),
            Order(3, third, value(third) * 16 / 10 + 25, 5)
        )
    }

    /**
     * Every required item must be in the barn in at least the needed count.
     */
    fun canDeliver(o: Order): Boolean =
        o.need.all { (k, v) -> (state.barn[k] ?: 0) >= v }

    /**
     * Subtracts each need and drops non-positive counts. ordersDone is cleared on a new day before
     * this order's id is added.
     */
    fun deliver(o: Order, day: Long) = update {
        val barn = it.barn.toMutableMap()
        for ((k, v) in o.need) barn[k] = (barn[k] ?: 0) - v
        it.copy(
            barn = barn.filterValues { n -> n > 0 },
            ordersDay = day,
            ordersDone = (if (it.ordersDay == day) it.ordersDone else emptySet()) + o.id,
            earned = it.earned + o.coins
        )
    }

    fun doneToday(o: Order, day: Long) = state.ordersDay == day && o.id in state.ordersDone

    // ───────── تنبيه عند الدخول ─────────
    /** سبب موجز يستدعي العودة إلى المزرعة الآن، أو null. */
    fun attention(p: Profile, now: Long = System.currentTimeMillis()): String? {
        // Loads the profile's farm and ticks first so the looks reflect elapsed time.
        open(p.id)
        tick(now)
        val lv = level(p)
        // A drooping plot counts as both dry and wilting.
        var dry = 0; var wilt = 0; var ripeNow = 0
        state.plots.forEachIndexed { i, pl ->
            when (look(i, pl, lv, now)) {
                PlotLook.THIRSTY -> dry++
                PlotLook.DROOPING -> {
                    dry++; wilt++
                }
                PlotLook.RIPE -> ripeNow++
                else -> {}
            }
        }
        val hunger = state.animals.count { look(it, now) == AnimalLook.HUNGRY || look(it, now) == AnimalLook.SICK }
        val productsReady = state.animals.count { look(it, now) == AnimalLook.READY }
        // Only the most urgent message is returned: wilting plants, then hungry or sick animals,
        // then dry plots, then ready items.
        return when {
            wilt > 0 -> trf("🥀 {0} نبتة ستذبل! اسقِها بسرعة", Quran.toArabicDigits(wilt))
            hunger > 0 -> trf("🐑 {0} حيوان جائع في مزرعتك", Quran.toArabicDigits(hunger))
            dry > 0 -> trf("💧 {0} نبتة عطشانة", Quran.toArabicDigits(dry))
            ripeNow + productsReady > 0 -> trf("🧺 في مزرعتك {0} شي جاهز للقطف", Quran.toArabicDigits(ripeNow + productsReady))
            else -> null
        }
    }

    // ───────── ترميز حالة كل متدارسة إلى JSON ─────────
    private fun encode(f: FarmState): JSONObject = JSONObject().apply {
        // Each plot is a positional array of crop, stage, wateredAt, since and dead, with a null
        // crop written as an empty string.
        put("plots", JSONArray().apply {
            f.plots.forEach {
                put(JSONArray(listOf(it.crop ?: "", it.stage, it.wateredAt, it.since, it.dead)))
            }
        })
        put("animals", JSONArray().apply {
            // Animals are stored the same way as id, type, readyAt, needSince and dead, and decode
            // reads the same positions.
            f.animals.forEach { put(JSONArray(listOf(it.id, it.type, it.readyAt, it.needSince, it.dead))) }
        })
        put("barn", JSONObject().apply { f.barn.forEach { (k, v) -> put(k, v) } })
        put("rainDay", f.rainDay)
        put("sprinkler", f.sprinkler)
        put("sprinklerAt", f.sprinklerAt)
        put("dog", f.dog)
        put("ordersDay", f.ordersDay)
        put("ordersDone", JSONArray(f.ordersDone.toList()))
        put("levelSeen", f.levelSeen)
        put("harvests", f.harvests)
        put("earned", f.earned)
        put("bonusDay", f.bonusDay)
        put("earnDay", f.earnDay)
        put("earnToday", f.earnToday)
    }

    private fun decode(o: JSONObject): FarmState {
        // Always rebuilds exactly MAX_PLOTS plots; missing entries and unknown crop ids become
        // empty plots.
        val plots = o.optJSONArray("plots")
        // المحاصيل المجهولة تُفرَّغ أرضها
        val plotList = List(MAX_PLOTS) { i ->
            val a = plots?.optJSONArray(i) ?: return@List Plot()
            // An empty string restores a null crop.
            val id = a.getString(0).ifEmpty { null }
            if (id != null && crops.none { it.id == id }) Plot()
            else Plot(id, a.getInt(1), a.getLong(2), a.getLong(3), a.getBoolean(4))
        }
        val animals = o.optJSONArray("animals")
        // الحيوانات من أنواع مجهولة تُسقط
        val animalList = (0 until (animals?.length() ?: 0)).map { i ->
            val a = animals!!.getJSONArray(i)
            Animal(a.getString(0), a.getString(1), a.getLong(2), a.getLong(3), a.getBoolean(4))
        }.filter { a -> animalTypes.any { it.id == a.type } }
        val barnJson = o.optJSONObject("barn")
        // Barn counts are read by key, and a missing barn gives an empty map.
        val barn = barnJson?.keys()?.asSequence()?.associateWith { barnJson.getInt(it) } ?: emptyMap()
        val done = o.optJSONArray("ordersDone")
        val ordersDone = (0 until (done?.length() ?: 0)).map { done!!.getInt(it) }.toSet()
        // Missing keys fall back to 0 or false, except levelSeen, which defaults to 1.
        return FarmState(
            plotList,
            animalList,
            barn,
            o.optLong("rainDay"),
            o.optBoolean("sprinkler"),
            o.optLong("sprinklerAt"),
            o.optBoolean("dog"),
            o.optLong("ordersDay"),
            ordersDone,
            o.optInt("levelSeen", 1),
            o.optInt("harvests"),
            o.optInt("earned"),
            o.optLong("bonusDay"),
            o.optLong("earnDay"),
            o.optInt("earnToday")
        )
    }
}
