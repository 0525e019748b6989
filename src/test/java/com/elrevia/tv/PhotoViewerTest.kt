/*
 * Opens PhotoViewerActivity on the three catalogue photos at index 1. It pages with the D-pad,
 * wrapping at both ends, shows a message for a picture that fails to load, and starts a slideshow
 * with CENTER, which moves on as the Compose clock advances.
 */
package com.elrevia.tv

import android.app.Activity
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elrevia.tv.vod.CatalogClient
import com.elrevia.tv.vod.PhotoViewerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.WebStandIn

@RunWith(AndroidJUnit4::class)
class PhotoViewerTest {
    private val web = WebStandIn().also { Fixtures.reset(); Fixtures.catalog(it) }
    @get:Rule(order = 0) val standIns = StandIns(web)
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun viewerWrapsRunsASlideshowAndSaysWhenAPictureFails() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Index 1 is Hills, so the viewer first shows "2 of 3".
        PhotoViewerActivity.open(from, runBlocking { CatalogClient.photos()!! }, 1)
        val scenario = ActivityScenario.launch<PhotoViewerActivity>(shadowOf(from).nextStartedActivity)
        fun press(code: Int) = scenario.onActivity { Fixtures.press(it, code) }
        rule.waitForText("2 of 3")
        rule.onNodeWithText("Hills", useUnmergedTree = true).assertExists()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        rule.waitForText("Can't load this picture.") // City's picture is missing
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // RIGHT from the last photo wraps to the first, and LEFT from the first wraps back to the
        // last.
        rule.waitForText("1 of 3")
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        rule.waitForText("3 of 3")
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitForText("3 of 3   ·   Slideshow")
        // Moving the Compose clock 6 s ahead must advance the slideshow from 3 of 3, wrapping
        // around to 1 of 3.
        rule.mainClock.advanceTimeBy(6_000)
        rule.waitForText("1 of 3   ·   Slideshow", 2_000)
        scenario.close()
    }
}
