/*
 * Checks that the recite and learn screens open in their first state, then drives a ReciteSession
 * directly to check word marks, grades and messages. The direct test loads Quran data and sets the
 * child profile in Store before building the session. hear turns word indices into norm forms, or
 * passes raw text, as a final hearing.
 */
package com.branevia.tahfiz.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.asr.Heard
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Profile
import com.branevia.tahfiz.data.Quran
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.launchApp
import com.branevia.tahfiz.settle
import com.branevia.tahfiz.stateOf
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReciteScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val child = Profile(name = "سارة", kind = Kind.CHILD, girl = true)

    @Test fun reciteOpensWithTheTextHidden() {
        launchApp(stateOf(child), route = Route.Recite(114, 1, 6)).use {
            settle(rule)
            // Opening shows the range, the show button and the ayah marker while the words are
            // hidden.
            rule.onNodeWithText("الآيات ١–٦").assertIsDisplayed()
            rule.onNodeWithText("👁 إظهار").assertIsDisplayed()
            rule.onNodeWithText("﴿١﴾").assertIsDisplayed()
        }
    }

    @Test fun learnStartsWithTheSheikh() {
        launchApp(stateOf(child), route = Route.Learn(114, 1, 6)).use {
            settle(rule)
            // The first step waits for the listening engine to settle (it fails with the test pack).
            rule.waitUntil(20_000) { rule.onAllNodesWithText("👂 استمع للآية ١", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("الشيخ يقرأ… استمع جيداً").assertIsDisplayed()
            // The first word of An-Nas is shown as the sheikh reads it.
            rule.onNodeWithText("قُلۡ").assertIsDisplayed()
        }
    }

    /** What Listener hands over: a final hearing of these words. */
    private fun ReciteSession.hear(vararg w: Int, text: String? = null) =
        onHeard(Heard(text ?: w.joinToString(" ") { words[it].norm }, emptyList(), live = false, cut = false, startAbs = 0))

    @Test fun sessionMarksWhatItHears() {
        Quran.load(ApplicationProvider.getApplicationContext())
        Store.update { stateOf(child) }
        // An-Nas 1-2: قل أعوذ برب الناس (0-3) · ملك الناس (4-5)
        val s = ReciteSession(114, 1, 2, false, child.id)
        s.hear(0, 2, 3)                    // "أعوذ" left out
        // Word 0 is marked correct and word 1 an error; words 2–3 stay pending even though they
        // were heard.
        assertEquals(listOf(WS.CORRECT, WS.ERROR, WS.PENDING, WS.PENDING), s.status.take(4))
        // The id is copied from the actual message, so only its text and kind are compared.
        assertEquals(Msg("نسيتِ كلمة، تذكّري 🤔", MsgKind.WARN, s.msg!!.id), s.msg)
        s.hear(1, 2, 3)
        // Hearing the ayah again marks the missed word SELF and the rest correct.
        assertEquals(listOf(WS.CORRECT, WS.SELF, WS.CORRECT, WS.CORRECT), s.status.take(4))
        // With one word self-corrected, ayah 0 is graded 2.
        assertEquals(2, s.gradeOf(0))
        s.hear(text = "كتاب")
        // A word not in the ayah marks word 4, the first of ayah 2, as an error.
        assertEquals(WS.ERROR, s.status[4])
        assertEquals(Msg("حاولي مرة أخرى 🌱", MsgKind.WARN, s.msg!!.id), s.msg)
    }
}
