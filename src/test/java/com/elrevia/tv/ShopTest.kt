/*
 * Exercises MainActivity's Shop screen mode against a SignageStandIn till and a WebStandIn that
 * can answer as the Lumora platform. A SignageStore on the activity is written before Shop screen
 * is clicked, to preset the source, base address, pairing, device id and token. The tests cover
 * choosing a source, finding the platform, pairing with a code that staff claim, pulling and
 * caching a publication and going stale. They also cover back toggling between full-screen
 * playback and the status screen, product slides, and cached silent video. Both servers are closed
 * only after the activity is gone.
 */
package com.elrevia.tv

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elrevia.tv.signage.MediaCache
import com.elrevia.tv.signage.PlatformSource
import com.elrevia.tv.signage.SignageSource
import com.elrevia.tv.signage.SignageStore
import com.elrevia.tv.signage.TillSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SignageStandIn
import stubs.WebStandIn

@RunWith(AndroidJUnit4::class)
class ShopTest {
    /**
     * Both servers are fields, so they exist before the rules run.
     */
    private val web = WebStandIn()
    private val till = SignageStandIn.Till()
    @get:Rule(order = 0) val standIns = StandIns(web, till)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * This is lazy because rule.activity exists only once the compose rule has started
     * MainActivity.
     */
    private val store by lazy { SignageStore(rule.activity) }

    private fun text(t: String) = rule.onNodeWithText(t, useUnmergedTree = true)
    private fun openShop() = text("Shop screen").performClick()
    /**
     * Back goes through the activity's dispatcher on the UI thread. On the shop screen, it
     * switches between full screen and the status screen.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** The till at its stand-in's address, saved before the shop screen starts (so no sweep). */
    private fun useTill() {
        store.chooseSource(TillSource)
        store.sourceBase = till.base
    }

    /** A screen already paired with the till (or [source]) through the app's own hello, staff claiming between. */
    private fun pair(source: SignageSource = TillSource, api: SignageStandIn = till.api, base: String = till.base) {
        // The first hello registers the pairing code with the source, and its answer is ignored.
        // Staff then claim the code. A second hello returns the device id and token, which are
        // stored just as the app stores them after pairing.
        store.chooseSource(source)
        store.sourceBase = base
        runBlocking { source.hello(base, store.pairingCode, "TV", "TV") }
        api.claim(store.pairingCode)
        // This second hello must answer because the code has just been claimed.
        val hello = runBlocking { source.hello(base, store.pairingCode, "TV", "TV") }!!
        store.deviceId = hello.deviceId
        store.token = hello.token
    }

    /** Publishes [version] with [blocks] covering the whole day on every day. */
    private fun publish(vararg blocks: String, media: String = "", version: Int = 3, api: SignageStandIn = till.api) = api.publish(
        version, JSONObject(
            """{"tz":"UTC","days":{"0":"m","1":"m","2":"m","3":"m","4":"m","5":"m","6":"m"},"display":{"slide_seconds":4},
            "timelines":{"m":{"blocks":[${blocks.joinToString(",")}]}},"media":[$media]}""",
        ),
    )

    /**
     * more is spliced in raw after play, so it must start with a comma.
     */
    private fun block(id: String, play: String, more: String = "") =
        """{"id":"$id","start":"00:00:00","end":"00:00:00","play":"$play"$more}"""

    /**
     * Choosing the online source stores sourceId "platform". After the activity is recreated, the
     * stored choice skips the source question.
     */
    @Test fun sourcePickerStoresTheChoice() {
        openShop()
        text("From this shop's till").assertExists()
        text("From Lumora online").performClick()
        rule.waitForText("Cannot reach Lumora")
        assertEquals("platform", store.sourceId)
        rule.activityRule.scenario.recreate()
        rule.waitForText("Cannot reach Lumora")
        text("Where does this screen get its timeline?").assertDoesNotExist()
    }

    @Test fun locatesThePlatformOnceItAnswers() {
        store.chooseSource(PlatformSource)
        openShop()
        rule.waitForText("Cannot reach Lumora")
        web.lumora = SignageStandIn.platform()
        rule.mainClock.advanceTimeBy(10_000)
        rule.waitForText("In Lumora admin, open Digital Signage → Screens → Add screen, and enter")
        text(store.pairingCode).assertExists()
        assertEquals("https://lumora.example", store.sourceBase)
    }

    @Test fun pairsWithTheTillOnceStaffClaimTheCode() {
        useTill()
        openShop()
        val code = store.pairingCode
        rule.waitForText(code)
        text("On the till, open Settings → Digital signage → Add TV, pick Android TV app, and enter").assertExists()
        // The claim is retried until it succeeds, because the screen's own hello has to reach the
        // till before the code can be claimed.
        rule.waitFor { till.api.claim(code) }
        rule.waitForText("Paired — waiting for a timeline")
        assertEquals("tv-1", store.deviceId)
        assertTrue(store.isPaired)
    }

    /**
     * Version 3 shows one image block, and its media img1 is cached while the unlisted "old" file
     * is removed. Back reveals the status screen. Once the till forgets the device, the status
     * screen reports the till unreachable but keeps version 3.
     */
    @Test fun pullsStoresAndCachesThePublicationThenGoesStale() {
        pair()
        publish(block("b1", "image", ""","media_id":"img1""""), media = """{"id":"img1"}""")
        till.api.mediaFiles["img1"] = Fixtures.png(0xD0A020)
        val old = File(rule.activity.filesDir, "signage-media/old").apply { parentFile!!.mkdirs(); writeText("x") }
        openShop()
        // Switch mode disappears once the screen has gone full screen to play the timeline.
        rule.waitFor { rule.onAllNodesWithText("Switch mode").fetchSemanticsNodes().isEmpty() } // full screen
        assertEquals(3, store.publicationVersion)
        assertTrue(MediaCache(rule.activity).has("img1"))
        assertFalse(old.exists())
        back()
        rule.waitForText("Running timeline v3")
        text("1 block(s) held on this screen. Runs with or without internet.").assertExists()
        // After the device is removed, the till no longer answers for this device.
        till.api.remove(store.deviceId)
        rule.waitForText("Can't reach the till right now. Still showing what this screen holds.")
        assertEquals(3, store.publicationVersion)
    }

    /**
     * The screen is paired with the platform and then loses it (web.lumora = null). After 15 s the
     * status screen says the source cannot be reached but still names v3, and back returns to the
     * held image.
     */
    @Test fun heldTimelineKeepsPlayingWhileItsSourceCannotBeFound() {
        val lumora = SignageStandIn.platform().also { web.lumora = it }
        pair(PlatformSource, lumora, "https://lumora.example")
        publish(block("b1", "image", ""","media_id":"img1","title":"Fresh bread""""), media = """{"id":"img1"}""", api = lumora)
        lumora.mediaFiles["img1"] = Fixtures.png(0xD0A020)
        openShop()
        rule.waitFor { rule.onAllNodes(hasContentDescription("Fresh bread")).fetchSemanticsNodes().isNotEmpty() }
        back()
        rule.waitForText("Running timeline v3")
        web.lumora = null
        rule.mainClock.advanceTimeBy(15_000)
        rule.waitForText("Can't reach the till right now. Still showing what this screen holds.")
        text("Running timeline v3").assertExists()
        back()
        rule.waitForText("Fresh bread")
    }

    /**
     * The image block titled Fresh bread plays full screen. Back shows the status with v3, and a
     * second back returns to the block with no status text.
     */
    @Test fun playsTheBlockForNowAndBackTogglesTheStatus() {
        pair()
        publish(block("b1", "image", ""","media_id":"img1","title":"Fresh bread""""), media = """{"id":"img1"}""")
        till.api.mediaFiles["img1"] = Fixtures.png(0xD0A020)
        openShop()
        rule.waitFor { rule.onAllNodes(hasContentDescription("Fresh bread")).fetchSemanticsNodes().isNotEmpty() }
        text("Fresh bread").assertExists()
        back()
        rule.waitForText("Running timeline v3")
        back()
        rule.waitForText("Fresh bread")
        text("Running timeline v3").assertDoesNotExist()
    }

    /**
     * Each product gets its own slide with its position. The brand shows in capitals and the price
     * as given. The next slide follows after the publication's slide_seconds. Two shops produce
     * "Available at 2 shops here" and their names joined by "  ·  ".
     */
    @Test fun productSlideshowMovesOnEverySlide() {
        pair()
        till.api.products = JSONArray(
            """[{"id":"1","name":"Rye loaf","brand":"Bakery","price":"3.20"},{"id":"2","name":"Baguette","shops":["North","South"]}]""",
        )
        publish(block("p", "products"))
        openShop()
        rule.waitForText("Rye loaf")
        text("BAKERY").assertExists()
        text("3.20").assertExists()
        text("1 / 2").assertExists()
        rule.waitForText("Baguette")
        text("Available at 2 shops here").assertExists()
        text("North  ·  South").assertExists()
        text("2 / 2").assertExists()
    }

    /**
     * The video must come from the media cache (a file: uri) and play at volume 0. After version 4
     * publishes a "none" block and 15 s pass, the idle card shows Lumora.
     */
    @Test fun videoPlaysFromTheCacheSilentAndNothingShowsTheIdleCard() {
        pair()
        publish(block("v", "video", ""","media_id":"vid1""""), media = """{"id":"vid1"}""")
        till.api.mediaFiles["vid1"] = Fixtures.wav()
        openShop()
        var view: PlayerView? = null
        // PlayerView is an Android view outside the Compose semantics tree, so the test searches
        // the window's view tree for it.
        rule.waitFor { view = findPlayerView(rule.activity.window.decorView); view?.player?.currentMediaItem != null }
        val player = view!!.player!!
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith("file:"))
        assertEquals(0f, player.volume)
        publish(block("n", "none"), version = 4)
        rule.mainClock.advanceTimeBy(15_000)
        rule.waitForText("Lumora")
    }

    /**
     * This is a depth-first search that returns the first PlayerView it meets, or null if there is
     * none.
     */
    private fun findPlayerView(v: View): PlayerView? = when (v) {
        is PlayerView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findPlayerView(v.getChildAt(it)) }
        else -> null
    }
}
