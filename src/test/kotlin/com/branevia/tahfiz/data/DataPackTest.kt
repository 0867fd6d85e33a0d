package com.branevia.tahfiz.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.MainActivity
import com.branevia.tahfiz.asr.EngineState
import com.branevia.tahfiz.asr.Listener
import com.branevia.tahfiz.asr.AsrStandIn
import com.branevia.tahfiz.asr.until
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.settle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The data pack's import from its screen, as a fresh install asks for it. */
@RunWith(RobolectricTestRunner::class)
class DataPackTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Taps «choose the file» and answers the document picker with stub-asr's [zip]. */
    private fun ActivityScenario<MainActivity>.pick(zip: String) {
        rule.onNodeWithText("اختر الملف من التنزيلات").performClick()
        onActivity { a ->
            val picker = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(AsrStandIn.dir, zip))))
        }
    }

    @Test fun importThePack() {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cloud", Context.MODE_PRIVATE)
            .edit().putBoolean("whatsnew_31", true).commit()
        // Listener outlives a test in this JVM; a fresh install has no engine yet
        Listener::class.java.getDeclaredField("session").apply { isAccessible = true }.set(Listener, null)
        launchApp(pack = false).use {
            settle(rule)
            assertTrue(shows("خطوة واحدة فقط"))
            it.pick("tahfiz-test.zip")
            rule.until { shows("إضافة فرد") }                  // on to the profiles
            rule.until { Listener.engine == EngineState.READY }
            assertTrue(ShadowLog.getLogsForTag("Tahfiz").any { l -> l.msg.startsWith("ASR ready") })
            assertTrue(DataPack.ready && DataPack.modelFile() != null && DataPack.file("audio/w/001_001_004.mp3") != null)
        }
    }

    @Test fun aZipWithoutTheModelIsRefused() {
        launchApp(pack = false).use {
            settle(rule)
            it.pick("tahfiz-no-model.zip")
            rule.until { shows("⚠ هذا الملف ليس ملف تحفيظ الصحيح — اختر tahfiz-model.zip أو ملف التطبيق الكامل tahfiz.apk") }
            assertTrue(shows("خطوة واحدة فقط"))
            assertFalse(DataPack.ready)
        }
    }
}
