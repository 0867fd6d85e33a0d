/*
 * Drives the Diagnostics screen on Robolectric for an adult profile. It first checks that the
 * microphone line reads as not allowed. It then answers the permission request the activity made
 * on launch with a grant and waits for the line to switch to allowed. Finally it registers a small
 * audio file with the shadow MediaPlayer, taps the MediaPlayer playback method, and waits for the
 * log line saying playback ended.
 */
package com.branevia.tahfiz.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.TahfizApp
import com.branevia.tahfiz.asr.until
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.settle
import com.branevia.tahfiz.stateOf
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    /**
     * An empty compose rule: launchApp starts the activity itself, and the rule only finds nodes
     * in whatever hierarchy is up.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * The application context is used both to grant the permission on the shadow app and as the
     * root of the audio file's path.
     */
    private val app = ApplicationProvider.getApplicationContext<TahfizApp>()

    @Test fun micPermissionAndSoundTest() {
        launchApp(stateOf(Profile(name = "أحمد", kind = Kind.ADULT)), Route.Diagnostics).use { sc ->
            settle(rule)
            rule.onNodeWithText("🎤 إذن الميكروفون: غير مسموح ⚠️").performScrollTo()
            rule.onNodeWithText("اطلب الإذن").assertIsDisplayed()
            // the app asked for the microphone as it opened: the user allows it
            sc.onActivity { a ->
                val ask = shadowOf(a).lastRequestedPermission
                // The pending request must ask for the record-audio permission alone; any extra
                // permission in the same request fails this check.
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
                // The grant is set on the shadow application before the callback is delivered, so
                // any permission check the callback triggers already sees it.
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // The test waits rather than asserting at once, since the label switches only after
            // the result has been delivered.
            rule.until { rule.onAllNodesWithText("🎤 إذن الميكروفون: مسموح ✅").fetchSemanticsNodes().isNotEmpty() }
            // the sheikh's long ayah (An-Naba 40), local, which the shadow MediaPlayer "plays" for 300 ms
            val ayah = File(app.filesDir, "pack/audio/a/078040.mp3").apply { writeBytes(ByteArray(64)) }
            // The media info is keyed by this exact path, and its 300 ms duration lets the shadow
            // player reach completion; the 64 bytes only make the file exist.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ayah.absolutePath), ShadowMediaPlayer.MediaInfo(300, 0))
            rule.onNodeWithText("🔊 طريقة ٣ (MediaPlayer)", substring = true).performScrollTo().performClick()
            // The wait ends when the numbered log line for the third method reports that playback
            // finished.
            rule.until(Duration.ofMillis(20)) {
                rule.onAllNodesWithText("٢. «طريقة ٣ (MediaPlayer)»: انتهى التشغيل").fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
