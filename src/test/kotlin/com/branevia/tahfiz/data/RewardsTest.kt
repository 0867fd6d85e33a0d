package com.branevia.tahfiz.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RewardsTest {
    private val memorized = mapOf("1:1" to AyahStat(stars = 3))

    @Test fun newBadgesGivesMetRulesOnce() {
        assertEquals(emptyList<String>(), Rewards.newBadges(Profile(name = "", kind = Kind.CHILD)).map { it.id })
        val p = Profile(name = "", kind = Kind.CHILD, ayat = memorized, bestStreak = 3)
        assertEquals(listOf("ayah1", "streak3"), Rewards.newBadges(p).map { it.id })
        assertEquals(listOf("streak3"), Rewards.newBadges(p.copy(badges = setOf("ayah1"))).map { it.id })
    }

    @Test fun onlyFullRamadanDaysCountAsFasts() {
        val flags = Profile(name = "", kind = Kind.CHILD, fasts = mapOf("both-1446-1" to 1, "1446-2" to 2))
        assertTrue(Rewards.newBadges(flags).isEmpty())
        assertEquals(listOf("fast1"), Rewards.newBadges(flags.copy(fasts = mapOf("1446-3" to 1))).map { it.id })
    }

    @Test fun freeAvatarsFollowKindAndGender() {
        val boy = Rewards.freeAvatars(Profile(name = "", kind = Kind.CHILD))
        val girl = Rewards.freeAvatars(Profile(name = "", kind = Kind.CHILD, girl = true))
        val adult = Rewards.freeAvatars(Profile(name = "", kind = Kind.ADULT, girl = true))
        assertTrue("🦁" in boy && "🦁" !in girl)
        assertTrue("🦋" in girl && "🦋" !in boy)
        assertTrue("🌙" in adult)
        assertEquals((boy + girl).toSet(), Rewards.freeAvatarsKids.toSet())
        assertTrue(adult.none { it in Rewards.freeAvatarsKids })
    }

    @Test fun themesCarryColoursAndDefaultHasNone() {
        assertEquals(Rewards.items.size, Rewards.items.map { it.id }.toSet().size)
        val themes = Rewards.items.filter { it.cat == Cat.THEME }
        assertTrue(themes.isNotEmpty() && themes.all { it.color ushr 24 == 0xFFL })
        assertEquals(0L, Rewards.item("default")?.color ?: 0L)
    }
}
