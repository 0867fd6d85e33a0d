package com.branevia.tahfiz.ui

import android.content.SharedPreferences
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store
import java.time.DayOfWeek
import java.time.LocalDate

/**
 * Défi hebdomadaire : toute la famille se mesure sur la même semaine
 * (samedi → vendredi). Le score se lit dans l'historique de chaque profil.
 */
object FamilyChallenge {

    /** Points offerts au champion d'une semaine. */
    const val PRIZE = 50

    /** Premier jour (samedi) de la semaine qui contient `d`, en epochDay. */
    fun weekStart(d: LocalDate = LocalDate.now()): Long {
        var day = d
        // Walks back at most six days. For a Wednesday, it steps back four days to Saturday.
        while (day.dayOfWeek != DayOfWeek.SATURDAY) day = day.minusDays(1)
        return day.toEpochDay()
    }

    fun score(p: Profile, start: Long): Int =
        (start until start + 7).sumOf { p.history[it] ?: 0 }

    fun ranking(start: Long = weekStart()): List<Pair<Profile, Int>> =
        Store.state.profiles.map { it to score(it, start) }
            .sortedByDescending { it.second }

    /**
     * Décerne une seule fois les points du champion dès qu'une semaine est
     * révolue. Sans vrai gagnant (score nul en tête, ou égalité en tête),
     * la semaine passe sans gagnant. Seuls les profils-enfants reçoivent
     * les points, via Store.updateProfile.
     * Retourne l'id du champion de la semaine écoulée, s'il y en a un.
     */
    fun awardLastWeek(prefs: SharedPreferences): String? {
        val lastWeek = weekStart() - 7
        // The stored value is the start of the last week already settled. A later or equal value
        // returns the cached winner, so points are granted at most once per week.
        if (prefs.getLong("challenge_awarded", 0L) >= lastWeek) {
            return prefs.getString("challenge_winner", null)
        }
        val ranking = ranking(lastWeek)
        // La semaine écoulée est traitée une bonne fois pour toutes : même
        // sans gagnant (score nul, égalité en tête…), la décision ne doit
        // pas être retraitée à chaque ouverture.
        prefs.edit().putLong("challenge_awarded", lastWeek).apply()
        // With no profiles, the week is still marked settled and returns null.
        val top = ranking.firstOrNull() ?: return null
        if (top.second == 0 || (ranking.size > 1 && ranking[1].second == top.second)) {
            prefs.edit().remove("challenge_winner").apply()
            return null
        }
        val winner = top.first
        prefs.edit().putString("challenge_winner", winner.id).apply()
        if (winner.isChild)
            Store.updateProfile(winner.id) { it.copy(points = it.points + PRIZE) }
        return winner.id
    }
}
