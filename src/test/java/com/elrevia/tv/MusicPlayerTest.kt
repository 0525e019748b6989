/*
 * Launches MusicPlayerActivity through its open intent with catalogue tracks. It checks the
 * now-playing screen: position, artist, album, cover or initial, runtime, the up-next line and
 * play state. It also checks how the D-pad moves through the queue and pauses playback, and the
 * message shown for a track that cannot play. Art's tint, fallback colour and initial helpers are
 * checked directly. An empty compose rule observes whatever activity the scenario launches.
 */
package com.elrevia.tv

import android.view.KeyEvent
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import android.app.Activity
import android.graphics.BitmapFactory
import com.elrevia.tv.vod.Art
import com.elrevia.tv.vod.CatalogClient
import com.elrevia.tv.vod.MusicPlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.WebStandIn

@RunWith(AndroidJUnit4::class)
class MusicPlayerTest {
    private val web = WebStandIn().also { Fixtures.reset(); Fixtures.catalog(it) }
    @get:Rule(order = 0) val standIns = StandIns(web)
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    /**
     * open only records an intent on the throwaway activity, and ActivityScenario then starts
     * MusicPlayerActivity from that intent.
     */
    private fun play(tracks: List<CatalogClient.Track>, index: Int): ActivityScenario<MusicPlayerActivity> {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        MusicPlayerActivity.open(from, tracks, index)
        return ActivityScenario.launch(shadowOf(from).nextStartedActivity)
    }

    private fun text(t: String) = rule.onNodeWithText(t, useUnmergedTree = true)

    @Test fun nowPlayingFollowsTheQueueAndTheKeys() {
        // The catalogue lists Sunrise (Ana, Mornings, 185 s, no poster) first and then Second
        // Song, so index 0 starts on Sunrise.
        val scenario = play(runBlocking { CatalogClient.tracks()!! }, 0)
        rule.waitForText("1 of 2")
        text("Ana").assertExists()
        text("Mornings").assertExists()
        // Sunrise has no cover, so its initial S is drawn, and its 185 seconds show as 3:05.
        text("S").assertExists()
        text("3:05").assertExists()
        text("Up next  Second Song").assertExists()
        rule.waitForText("Playing")
        scenario.onActivity { Fixtures.press(it, KeyEvent.KEYCODE_DPAD_CENTER) }
        rule.waitForText("Paused")
        // DOWN moves to the next track and UP moves back, which the position line follows: 1 of 2
        // becomes 2 of 2.
        scenario.onActivity { Fixtures.press(it, KeyEvent.KEYCODE_DPAD_DOWN) }
        rule.waitForText("2 of 2")
        // t2 has a poster, so a node described as Second Song appears once its cover image is
        // shown.
        rule.waitFor { rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Second Song")).fetchSemanticsNodes().isNotEmpty() }
        // On the last track there is no next one, so the up-next line disappears.
        text("Up next  Second Song").assertDoesNotExist()
        scenario.onActivity { Fixtures.press(it, KeyEvent.KEYCODE_DPAD_UP) }
        rule.waitForText("1 of 2")
        scenario.close()
    }

    @Test fun aTrackThatCannotPlaySaysSo() {
        // The url names a file the web does not serve, so playback fails.
        val broken = CatalogClient.Track("t9", "Lost", null, null, "https://live.media.example/vod/none.wav", null, 0)
        val scenario = play(listOf(broken), 0)
        rule.waitForText("Can't play this track.")
        scenario.close()
    }

    /**
     * A red cover with channels 200, 50 and 20 is darkened to 0.45 of each channel. With no
     * bitmap, the tint falls back to the id's fallback colour. The initial skips the leading "("
     * of "(Live) Jazz" to give L, and a blank title gives ♪.
     */
    @Test fun tintIsTheDarkenedCoverOrAStableFallback() {
        val png = Fixtures.png(0xC83214)
        val red = BitmapFactory.decodeByteArray(png, 0, png.size).asImageBitmap()
        val tint = Art.screenTint(red, "t2")
        assertEquals(200 / 255f * 0.45f, tint.red, 0.01f)
        assertEquals(50 / 255f * 0.45f, tint.green, 0.01f)
        assertEquals(20 / 255f * 0.45f, tint.blue, 0.01f)
        assertEquals(Art.fallbackColor("t1"), Art.screenTint(null, "t1"))
        assertEquals("L", Art.initial("(Live) Jazz"))
        assertEquals("♪", Art.initial("  "))
    }
}
