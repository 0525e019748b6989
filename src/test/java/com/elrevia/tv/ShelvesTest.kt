/*
 * Clicks cards on the home screen's music and photos shelves and checks the intent each one
 * starts: the whole queue or photo list, plus the index of the card clicked. A third test clears
 * the web's files and expects every shelf to show the unreachable-library line. The web is filled
 * before the rules start MainActivity and is closed after it.
 */
package com.elrevia.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elrevia.tv.vod.MusicPlayerActivity
import com.elrevia.tv.vod.PhotoViewerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.WebStandIn

@RunWith(AndroidJUnit4::class)
class ShelvesTest {
    private val web = WebStandIn().also { Fixtures.reset(); Fixtures.catalog(it) }
    @get:Rule(order = 0) val standIns = StandIns(web)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun openHome() = rule.onNodeWithText("Home", useUnmergedTree = true).performClick()

    @Test fun musicShelfOpensThePlayerWithTheWholeQueue() {
        openHome()
        // The status line reading "2 tracks" shows the shelf has loaded before the test scrolls to
        // a card.
        rule.scrollHomeTo("2 tracks")
        rule.scrollHomeTo("Second Song")
        rule.onNodeWithText("Ana", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Second Song").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(MusicPlayerActivity::class.java.name, intent.component?.className)
        // The intent carries every title in shelf order plus the index of the clicked card, so
        // Second Song starts at 1.
        assertArrayEquals(arrayOf("Sunrise", "Second Song"), intent.getStringArrayExtra("titles"))
        assertEquals(1, intent.getIntExtra("index", -1))
    }

    @Test fun photosShelfOpensTheViewerAtTheChosenPhoto() {
        openHome()
        rule.scrollHomeTo("3 pictures")
        rule.scrollHomeTo("Hills")
        rule.onNodeWithText("Hills").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(PhotoViewerActivity::class.java.name, intent.component?.className)
        // The viewer gets all 3 photo ids, not just the one clicked, with Hills at index 1.
        assertEquals(3, intent.getStringArrayExtra("ids")!!.size)
        assertEquals(1, intent.getIntExtra("index", -1))
    }

    @Test fun shelvesSayWhenTheLibraryIsUnreachableOrEmpty() {
        // With no files served, every library request fails.
        web.files.clear()
        openHome()
        rule.waitForText("Can't reach the library right now.")
        // The lazy list composes only what is on screen, so the test scrolls to the last shelf
        // before counting. The line must appear 3 times.
        rule.scrollHomeTo("Photos")
        assertEquals(3, rule.onAllNodesWithText("Can't reach the library right now.", useUnmergedTree = true).fetchSemanticsNodes().size)
    }
}
