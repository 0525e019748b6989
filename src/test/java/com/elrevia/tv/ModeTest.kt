/*
 * Drives MainActivity's mode picker through the Compose tree. It picks Home, checks what the home
 * screen shows, then goes back through Change mode to pick Shop screen and its timeline source. It
 * also returns to the picker from the shop screen's Switch mode button. Each test starts a new
 * activity through the rule, and no web content is set up here.
 */
package com.elrevia.tv

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ModeTest {
    /**
     * A new MainActivity opens for each test, so every test begins at the mode picker.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The unmerged tree lets a text inside a merged button or card be found on its own node.
     */
    private fun text(t: String) = rule.onNodeWithText(t, useUnmergedTree = true)

    @Test fun picksAModeAndComesBackToThePicker() {
        text("How is this screen being used?").assertExists()
        text("Shop screen").assertExists()
        text("Home").performClick()
        text("Businesses").assertExists()
        // Change mode sits at the end of the home list, so it has to be scrolled into composition
        // before it can be clicked.
        rule.scrollHomeTo("Change mode")
        text("Change mode").performClick()
        text("Shop screen").performClick()
        text("Where does this screen get its timeline?").assertExists()
        text("From Lumora online").performClick()
        // The shop screen may take a moment to compose its Switch mode button, so the test waits
        // up to 5 s.
        rule.waitForText("Switch mode", 5_000)
        text("Switch mode").performClick()
        text("How is this screen being used?").assertExists()
    }

    @Test fun homeScreenShowsItsPartsWithBusinessesFocused() {
        text("Home").performClick()
        text("Elrevia").assertExists()
        // Businesses must hold focus when the home screen opens. Clicking it only shows a toast.
        rule.onNodeWithText("Businesses").assertIsFocused().performClick()
        assertEquals("Businesses: coming soon", ShadowToast.getTextOfLatestToast())
        text("Browse and order").assertExists()
        // The version line and the shop hint are further down the lazy list, so the list is
        // scrolled to them first.
        rule.scrollHomeTo("Elrevia TV 1.5.0")
        text("Running a shop? Change mode to Shop screen to show your timeline on this TV.").assertExists()
        rule.scrollHomeTo("Change mode")
        text("Change mode").assertExists()
    }
}
