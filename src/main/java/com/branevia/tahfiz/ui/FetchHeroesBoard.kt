/*
 * Reads ag once and passes cc, that value and prof.heroId to fetchBoard.
 */
package com.branevia.tahfiz.ui

import androidx.compose.runtime.MutableState

import com.branevia.tahfiz.data.Profile

suspend fun fetchHeroesBoard(
    cc: String,
    ag: MutableState<String>,
    prof: Profile,
): Board? =
    fetchBoard(cc, ag.value, prof.heroId)
