/*
 * Launches MainActivity through an Android compose rule, with no data pack set up, and checks that
 * the first screen asks for the pack once the Quran text has loaded.
 */
package com.branevia.tahfiz

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.branevia.tahfiz.data.DataPack
import com.branevia.tahfiz.data.Quran
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun withoutADataPackTheAppAsksForIt() {
        settle(rule)
        assertTrue(Quran.loaded)
        assertFalse(DataPack.ready)
        // Both prompt texts are matched whole, so any change to their wording must be made here
        // too.
        rule.onNodeWithText("خطوة واحدة فقط").assertIsDisplayed()
        rule.onNodeWithText("اختر الملف من التنزيلات").assertIsDisplayed()
    }
}
