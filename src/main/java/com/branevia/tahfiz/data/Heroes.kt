package com.branevia.tahfiz.data

import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.IsoFields
import java.util.Locale
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Heroes {

    val AGE_GROUPS = listOf("3-4", "5-7", "8-10", "11-13", "14+")

    /** The current week (ISO, UTC), in the form "2024-W05". */
    fun week(): String {
        // Uses the UTC date, so the week changes at the same moment on every device. Uses the
        // week-based year, so early-January days can belong to the previous year's last week.
        val d = LocalDate.now(ZoneOffset.UTC)
        return "%d-W%02d".format(Locale.ROOT,
            d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
    }

    /** Credits points to a child, capped per day. */
    fun add(p: Profile, n: Int): Profile {
        // Adults and non-positive amounts return the profile untouched, so no week or day reset is
        // stored.
        if (!p.isChild || n <= 0) return p
        val w = week(); val today = Day.today()
        // Resets the weekly counter to zero on each new week.
        val reset = if (p.heroWeek != w) p.copy(heroWeek = w, heroPts = 0) else p
        // Today's points, reset to 0 on each new day.
        val cur = if (reset.heroDay != today)
            reset.copy(heroDay = today, heroDayPts = 0) else reset
        // Credits only the room left today, never below 0. For example, with a cap of 50, 45
        // points already earned and n = 10, only 5 are added.
        val allowed = min(n, (Remote.heroesDailyCap - cur.heroDayPts).coerceAtLeast(0))
        // Returns cur rather than p, so a new week or day is still saved even when nothing is
        // credited.
        if (allowed == 0) return cur
        return cur.copy(
            heroPts = cur.heroPts + allowed,
            heroDayPts = cur.heroDayPts + allowed,
        )
    }

    /** Points of the current week (0 when the stored week is stale). */
    fun weekPts(p: Profile): Int = if (p.heroWeek == week()) p.heroPts else 0

    /** The shown name: "First I.", or empty when the profile is not public. */
    fun publicName(p: Profile): String {
        if (!p.heroPublic) return ""
        // Keeps only the letters of each word. For example, "Sara  al-Amin" becomes "Sara a.".
        val parts = p.name.trim().split(Regex("\\s+"))
            .map { it.filter(Char::isLetter) }
            .filter { it.isNotEmpty() }
        // A name without any letters gives an empty string.
        val first = parts.firstOrNull() ?: return ""
        val f = first.take(14)
        return if (parts.size > 1) "$f ${parts.last().first()}." else f
    }

    /** The submission body; null when no child has points this week. */
    @Throws(JSONException::class)
    fun submitBody(s: AppState, cc: String): JSONObject? {
        val kids = s.profiles.filter {
            it.isChild && it.ageGroup in AGE_GROUPS && weekPts(it) > 0
        }
        if (kids.isEmpty()) return null
        return JSONObject().put("cc", cc).put("kids", JSONArray().apply {
            kids.forEach { k ->
                put(JSONObject()
                    .put("pid", k.heroId)
                    .put("ag", k.ageGroup)
                    .put("wk", week())
                    .put("pts", weekPts(k))
                    .put("name", publicName(k))
                    .put("av", k.avatar))
            }
        })
    }
}
