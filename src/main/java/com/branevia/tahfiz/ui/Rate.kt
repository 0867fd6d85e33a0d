package com.branevia.tahfiz.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManagerFactory
import com.branevia.tahfiz.data.Cloud

/**
 * In-app review request via Google Play's in-app review API — no custom form.
 * Prompts only after real engagement — a few days in, several opens — with a long cooldown.
 */
object Rate {

    private const val EVERY_DAYS = 60 // don't ask sooner than this
    private const val DAY = 86_400_000L

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("rate", Context.MODE_PRIVATE)

    /** True when the user has been around long enough — and isn't in cooldown — to ask for a rating. */
    fun due(ctx: Context): Boolean {
        val sp = prefs(ctx)
        val now = System.currentTimeMillis()
        // Stored 0 means unset; the first call records now.
        val first = sp.getLong("first", 0L).takeIf { it != 0L } ?: now.also { sp.edit().putLong("first", now).apply() }
        // Every due() call counts as an open.
        val opens = sp.getInt("opens", 0) + 1
        sp.edit().putInt("opens", opens).apply()
        // Needs 3 days since first seen, a fourth open and 60 days (5,184,000,000 ms) since asked;
        // an unset "asked" reads 0, so the first ask isn't blocked.
        return now - first >= 3 * DAY && opens >= 4 && now - sp.getLong("asked", 0L) >= EVERY_DAYS * DAY
    }

    fun markAsked(ctx: Context) = prefs(ctx).edit().putLong("asked", System.currentTimeMillis()).apply()

    /** Show Google Play's native rating sheet; failures are ignored. */
    fun launch(act: Activity?) {
        if (act == null) return
        // Cooldown starts before the request, so a failed or throwing review flow still waits
        // EVERY_DAYS before the next ask.
        markAsked(act)
        runCatching {
            val manager = ReviewManagerFactory.create(act)
            manager.requestReviewFlow().addOnCompleteListener { task ->
                if (task.isSuccessful) manager.launchReviewFlow(act, task.result)
            }
            Cloud.count("rate_ask") // we asked (Play decides whether it actually appears)
        }
    }

    /** Prompt automatically if the user qualifies. */
    fun maybe(act: Activity?) { if (act != null && due(act)) launch(act) }
}
