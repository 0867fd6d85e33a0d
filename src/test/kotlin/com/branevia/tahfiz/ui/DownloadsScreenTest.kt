package com.branevia.tahfiz.ui

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.MainActivity
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.settle
import com.branevia.tahfiz.stateOf
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null
    @After fun close() { app?.close() }
    private val state = stateOf(Profile(name = "سارة", kind = Kind.CHILD, girl = true))
    private val list get() = rule.onNode(hasScrollAction())

    @Test fun downloadsListsEverySurahWithItsStateAndSearchNarrowsIt() {
        app = launchApp(state, route = Route.Downloads)
        settle(rule)
        rule.onNodeWithText("تحميل أصوات الشيوخ ⬇️").assertIsDisplayed()
        // Al-Fatiha comes with the app for the default reciter; Al-Baqara is still to download.
        list.performScrollToNode(hasText("سورة الفاتحة"))
        rule.onNodeWithText("✅ داخل التطبيق").assertIsDisplayed()
        rule.onNode(hasSetTextAction()).performTextInput("البقرة")
        rule.waitForIdle()
        rule.onNodeWithText("سورة الفاتحة").assertDoesNotExist()
        list.performScrollToNode(hasText("سورة البقرة"))
        rule.onNodeWithText("⬇ تحميل").assertIsDisplayed()
        // Whole-surah tab: nothing is bundled there.
        rule.onNodeWithText("🎧 للتلاوة (سورة كاملة)").performClick()
        list.performScrollToNode(hasText("لم تنزّل أي سورة بعد."))
        list.performScrollToNode(hasText("سورة الفاتحة"))
        rule.onNodeWithText("✅ داخل التطبيق").assertDoesNotExist()
    }

    @Test fun diagnosticsShowsTheMicPermissionAndAsksForIt() {
        app = launchApp(state, route = Route.Diagnostics)
        settle(rule)
        rule.onNodeWithText("فحص الصوت والميكروفون 🔧").assertIsDisplayed()
        rule.onNodeWithText("🎤 إذن الميكروفون: غير مسموح ⚠️").assertIsDisplayed()
        // The user allows it in the system dialog the request opens.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(RECORD_AUDIO)
        rule.onNodeWithText("اطلب الإذن").performClick()
        rule.onNodeWithText("🎤 إذن الميكروفون: مسموح ✅").assertIsDisplayed()
        rule.onNodeWithText("اطلب الإذن").assertDoesNotExist()
    }

    @Test fun diagnosticsShowsAPermissionGrantedBeforeLaunch() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(RECORD_AUDIO)
        app = launchApp(state, route = Route.Diagnostics)
        settle(rule)
        rule.onNodeWithText("🎤 إذن الميكروفون: مسموح ✅").assertIsDisplayed()
        rule.onNodeWithText("اطلب الإذن").assertDoesNotExist()
    }
}
