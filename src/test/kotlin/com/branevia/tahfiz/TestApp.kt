package com.branevia.tahfiz

import StandIn
import android.provider.Settings
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.data.AppState
import com.branevia.tahfiz.data.DataPack
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.ui.Nav
import com.branevia.tahfiz.ui.Route
import java.io.File

/**
 * Test set-up shared by the screen tests. App objects (Store, Nav, …) outlive one test inside
 * Robolectric's sandbox, so each test states what it starts from: [state] (default: empty) and
 * a data pack in place (the files an import leaves). The app opens where it would (Profiles, or
 * Home with a selected profile); [route], if given, is then navigated to. Animations are off, as
 * on a test phone (endless ones, like the journey's pulse, would keep Compose from idling). Close
 * the scenario at the end (`use`), or the next test in this JVM waits on the old window. The
 * outside servers' stand-in (stubs/server) answers the app's network calls.
 */
fun launchApp(state: AppState = AppState(), route: Route? = null, pack: Boolean = true): ActivityScenario<MainActivity> {
    StandIn.start()
    val ctx = ApplicationProvider.getApplicationContext<TahfizApp>()
    Settings.Global.putFloat(ctx.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    if (pack) {
        val dir = File(ctx.filesDir, "pack")
        for (f in listOf("model/asr.onnx", "audio/a/001001.mp3")) File(dir, f).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        File(dir, ".ok").writeText("1")
        DataPack.refresh()
    }
    Store.update { state }
    Nav.reset(Route.Profiles)
    return ActivityScenario.launch(MainActivity::class.java).also { sc -> route?.let { r -> sc.onActivity { Nav.go(r) } } }
}

/** A state with these profiles, the first one selected. */
fun stateOf(vararg p: Profile) = AppState(profiles = p.toList(), currentId = p.firstOrNull()?.id)
