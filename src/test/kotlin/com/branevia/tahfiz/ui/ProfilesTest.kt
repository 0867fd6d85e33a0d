/*
 * Walks through the profile flow: two members are added through the new-member form, one is
 * renamed, then the current profile is switched, and Store.state is checked after each step. fill
 * types the name, picks the kind and avatar by their text, then a colour dot by index, and presses
 * start. The chosen index becomes the profile's color field. colourDot matches nodes that are
 * clickable but have no text, no editable text and no toggle state.
 */
package com.branevia.tahfiz.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.branevia.tahfiz.data.Kind
import com.branevia.tahfiz.data.Store
import com.branevia.tahfiz.launchApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    @get:Rule val rule = createEmptyComposeRule()
    // The editor's colour dots: clickable, with no text and no toggle.
    private val colourDot = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.EditableText) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ToggleableState)

    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun fill(name: String, kind: String, avatar: String, colour: Int) {
        rule.onNode(hasSetTextAction()).performTextInput(name)
        click(kind); click(avatar)
        // Dots are indexed in tree order; index 2 ends up as color 2 in the check below.
        rule.onAllNodes(colourDot)[colour].performScrollTo().performClick()
        click("ابدأ")
    }

    @Test fun addEditAndSwitchProfiles() {
        // commit writes synchronously, so the flag is stored before the app is launched.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cloud", Context.MODE_PRIVATE)
            .edit().putBoolean("whatsnew_31", true).commit()
        launchApp().use {
            rule.waitText("إضافة فرد")
            click("إضافة فرد")
            rule.waitText("فرد جديد")
            // Blank name: the start button is off.
            click("ابدأ")
            // With a blank name, start leaves the route on NewProfile and stores no profile.
            assertEquals(Route.NewProfile, Nav.top)
            assertTrue(Store.state.profiles.isEmpty())

            fill("سارة", "بنت", "🐰", 2)
            rule.waitText("أهلاً سارة 👧")
            // Choosing the girl kind gives Kind.CHILD with girl set to true.
            Store.state.current!!.run { assertEquals(listOf(Kind.CHILD, true, "🐰", 2), listOf(kind, girl, avatar, color)) }

            click("تبديل الحساب")
            rule.waitText("إضافة فرد")
            click("إضافة فرد")
            rule.waitText("فرد جديد")
            fill("أحمد", "بالغ", "🕌", 4)
            rule.waitText("السلام عليكم، أحمد")
            Store.state.current!!.run { assertEquals(listOf("أحمد", Kind.ADULT, "🕌", 4), listOf(name, kind, avatar, color)) }

            // Matching the text together with a click action picks the tappable avatar, which
            // opens the editor.
            rule.onNode(hasText("🕌") and hasClickAction()).performClick()
            rule.waitText("تعديل الحساب")
            // Replacement clears the field first, where input would append.
            rule.onNode(hasSetTextAction()).performTextReplacement("أحمد علي")
            click("حفظ")
            rule.waitText("السلام عليكم، أحمد علي")
            // Profiles keep the order they were added in, and the edit renames the second one in
            // place.
            assertEquals(listOf("سارة", "أحمد علي"), Store.state.profiles.map { it.name })

            click("تبديل الحساب")
            rule.waitText("من سيسمّع الآن؟")
            click("سارة")
            rule.waitText("أهلاً سارة")
            assertEquals("سارة", Store.state.current!!.name)
        }
    }
}
