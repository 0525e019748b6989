/*
 * Follows a film from the home screen's Movies shelf into PlayerActivity and plays it. The intent
 * that a shelf click produces carries the film url and the cached pre-roll's adId. PlayerActivity
 * queues the ad and then the film as two media items, shows a badge during the ad and reports the
 * ad play to the web. The web is filled with the catalogue and ad plan in a field initializer, so
 * its content exists before the rules start MainActivity. StandIns, as the outer rule, closes the
 * web only after the activities are gone.
 */
package com.elrevia.tv

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elrevia.tv.Fixtures.ORIGIN
import com.elrevia.tv.vod.Ads
import com.elrevia.tv.vod.PlayerActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.WebStandIn

@RunWith(AndroidJUnit4::class)
class MoviesTest {
    private val web = WebStandIn().also { Fixtures.reset(); Fixtures.catalog(it); Fixtures.adPlan(it) }
    /**
     * Order 0 makes this the outermost rule, so it ends after the compose rule has finished
     * MainActivity.
     */
    @get:Rule(order = 0) val standIns = StandIns(web)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Movies shelf → PlayerActivity with the film and the cached pre-roll. */
    private fun openMovie(): Intent {
        // The shelves load the catalogue and the ad plan after Home opens; "1 to watch" appearing
        // means the movies shelf has loaded.
        rule.onNodeWithText("Home", useUnmergedTree = true).performClick()
        rule.scrollHomeTo("1 to watch")
        // The intent is expected to carry adId a1, so the click waits until refresh has cached the
        // a1 creative file.
        rule.waitUntil(10_000) { File(rule.activity.cacheDir, "ads/a1").exists() }
        rule.scrollHomeTo("Harbour Lights")
        // The catalogue gives m1 125 seconds (2:05) and a 1080×1920 frame, which the card labels
        // Vertical.
        rule.onNodeWithText("2:05 · Vertical", useUnmergedTree = true).assertExists()
        rule.onNodeWithText("Harbour Lights").performClick()
        // Under Robolectric the click only records the started intent. The test reads that intent
        // back and launches it itself.
        return shadowOf(rule.activity).nextStartedActivity
    }

    @Test fun moviesShelfOpensThePlayerWithAPreroll() {
        val intent = openMovie()
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // The catalogue's relative "/vod/m1.wav" must be resolved against the ORIGIN host over
        // https.
        assertEquals("https://live.media.example/vod/m1.wav", intent.getStringExtra("url"))
        assertEquals("a1", intent.getStringExtra("adId"))
    }

    /**
     * Item 0 is the ad and item 1 is the film. DPAD_RIGHT during the ad moves to the film and
     * hides the badge. On the film, CENTER pauses and RIGHT seeks to at least 10 s. The ad is then
     * reported as completed.
     */
    @Test fun playerPlaysTheAdThenTheFilmAndRecordsTheAd() {
        ActivityScenario.launch<PlayerActivity>(openMovie()).onActivity { activity ->
            val (view, badge) = parts(activity)
            val player = view.player!!
            assertEquals(2, player.mediaItemCount)
            assertEquals(0, player.currentMediaItemIndex)
            assertEquals("Ad  ·  Acme", badge.text)
            assertEquals(View.VISIBLE, badge.visibility)
            assertTrue(Fixtures.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT))
            // Player transitions run on the main looper, so idleUntil keeps the looper moving
            // while polling.
            assertTrue(Fixtures.idleUntil { player.currentMediaItemIndex == 1 })
            assertEquals(View.GONE, badge.visibility)
            assertTrue(Fixtures.idleUntil { player.isPlaying })
            Fixtures.press(activity, KeyEvent.KEYCODE_DPAD_CENTER)
            assertFalse(player.playWhenReady)
            Fixtures.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
            assertTrue(player.currentPosition >= 10_000)
            assertTrue(Fixtures.idleUntil { web.plays.isNotEmpty() })
            assertTrue(web.plays[0], web.plays[0].contains("\"adId\":\"a1\"") && web.plays[0].contains("\"completed\":true"))
        }.close()
    }

    /**
     * First test: an ad whose creative the web does not have makes the player move straight to the
     * film and report the ad as not completed. Second test: a film with no ad has a single item,
     * and when its url is missing the player shows a "Can't play this film." message.
     */
    @Test fun aFailedAdSkipsToTheFilmAndAFailedFilmSaysSo() {
        // A throwaway activity is needed only so that PlayerActivity.open has a context to start
        // from. The intent it records is then launched.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The ad's url names a file the web does not serve, so this pre-roll cannot load.
        PlayerActivity.open(from, "https://$ORIGIN/vod/m1.wav", "Harbour Lights", Ads.Ad("gone", "", "Acme", "/ads/gone.wav", "video", 0, 1))
        ActivityScenario.launch<PlayerActivity>(shadowOf(from).nextStartedActivity).onActivity { activity ->
            val player = parts(activity).first.player!!
            assertTrue(Fixtures.idleUntil { player.currentMediaItemIndex == 1 })
            assertTrue(Fixtures.idleUntil { web.plays.isNotEmpty() })
            assertTrue(web.plays[0], web.plays[0].contains("\"adId\":\"gone\"") && web.plays[0].contains("\"completed\":false"))
        }.close()
        PlayerActivity.open(from, "https://$ORIGIN/vod/none.wav", "Lost")
        ActivityScenario.launch<PlayerActivity>(shadowOf(from).nextStartedActivity).onActivity { activity ->
            val (view, _, message) = parts(activity)
            assertEquals(1, view.player!!.mediaItemCount)
            assertTrue(Fixtures.idleUntil { message.visibility == View.VISIBLE })
            assertTrue(message.text.startsWith("Can't play this film."))
        }.close()
    }

    /** The player view, the ad badge and the message, as PlayerActivity lays them out. */
    private fun parts(activity: Activity): Triple<PlayerView, TextView, TextView> {
        // The lookup relies on PlayerActivity's root keeping this child order: PlayerView at 0,
        // badge at 1, message at 2. Reordering that layout breaks these casts.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return Triple(root.getChildAt(0) as PlayerView, root.getChildAt(1) as TextView, root.getChildAt(2) as TextView)
    }
}
