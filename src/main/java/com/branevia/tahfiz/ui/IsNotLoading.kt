/*
 * Suspending check that is true for every engine state except LOADING.
 */
package com.branevia.tahfiz.ui

import com.branevia.tahfiz.asr.EngineState

private suspend fun isNotLoading(state: EngineState): Boolean = state != EngineState.LOADING
