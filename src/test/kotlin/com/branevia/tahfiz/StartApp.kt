package com.branevia.tahfiz

import StandIn
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (./start.sh): does the Android host's part and no more. It launches the app from its
 * manifest as a launcher would, lets the screen settle, prints its texts and, under native
 * graphics, saves a picture of the window. The outside servers' stand-in (stubs/server) answers
 * the app's network calls.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        StandIn.start()
        val app = ApplicationProvider.getApplicationContext<TahfizApp>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        ActivityScenario.launch<Activity>(launch).use { sc ->
            settle(rule)
            println("== texts on screen ==")
            screenTexts(rule).forEach(::println)
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                val f = File(System.getProperty("screenshot.dir") ?: "target/screenshots", "start.png")
                f.parentFile!!.mkdirs(); f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${f.absolutePath}")
            }
        }
    }
}

/** Waits until the Quran text has loaded and the first screen has settled. */
fun settle(rule: androidx.compose.ui.test.junit4.ComposeTestRule) {
    rule.waitUntil(120_000) { com.branevia.tahfiz.data.Quran.loaded }
    rule.waitForIdle()
}

fun screenTexts(rule: androidx.compose.ui.test.junit4.ComposeTestRule): List<String> =
    rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
