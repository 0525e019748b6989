package com.elrevia.tv

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import com.elrevia.tv.vod.Ads
import com.elrevia.tv.vod.CatalogClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.WebStandIn

/** Content and waits the tests share. */
object Fixtures {
    const val ORIGIN = "live.media.example"
    const val ADS = "vod-platform.example"

    /** A [w]×[h] PNG of one colour. */
    fun png(rgb: Int, w: Int = 8, h: Int = 8): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /**
     * [ms] of mono silence at 8 kHz as a WAV file: 16-bit PCM, which plays here as fast as it is
     * fed, or with [aLaw] G.711 A-law, which has no decoder here and so plays on the clock.
     */
    fun wav(ms: Int = 1000, aLaw: Boolean = false): ByteArray {
        val width = if (aLaw) 1 else 2
        val data = 8 * ms * width
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(if (aLaw) 6 else 1); putShort(1); putInt(8000); putInt(8000 * width)
            putShort(width.toShort()); putShort((8 * width).toShort())
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    /** Forgets what the app's singletons hold from an earlier test. */
    fun reset() {
        CatalogClient::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        Ads::class.java.getDeclaredField("plan").apply { isAccessible = true }.set(null, emptyList<Ads.Ad>())
    }

    /** A catalogue of one portrait movie, two tracks and three photos, with their files. */
    fun catalog(web: WebStandIn) {
        web.files["$ORIGIN/vod/catalog.json"] = """{"kinds":{
          "movies":[{"id":"m1","title":"Harbour Lights","url":"/vod/m1.wav","poster":"/vod/m1.png","seconds":125,"width":1080,"height":1920}],
          "music":[{"id":"t1","title":"Sunrise","artist":"Ana","album":"Mornings","url":"/vod/t1.wav","seconds":185},
                   {"id":"t2","title":"Second Song","url":"/vod/t2.wav","poster":"/vod/t2.png","seconds":60}],
          "photos":[{"id":"p1","title":"Beach","poster":"/vod/p1.png","display":"/vod/p1.png"},
                    {"id":"p2","title":"Hills","poster":"/vod/p2.png","display":"/vod/p2.png"},
                    {"id":"p3","title":"City","poster":"/vod/p3.png","display":"/vod/missing.png"}]}}""".toByteArray()
        for (f in listOf("m1", "t1", "t2")) web.files["$ORIGIN/vod/$f.wav"] = wav(60_000, aLaw = true)
        for ((f, rgb) in listOf("m1" to 0x203040, "t2" to 0xC83214, "p1" to 0x00A000, "p2" to 0x0000A0)) {
            web.files["$ORIGIN/vod/$f.png"] = png(rgb)
        }
    }

    /** An ad plan of one ready-to-fetch creative by Acme. */
    fun adPlan(web: WebStandIn, ads: String = """{"id":"a1","advertiser":"Acme","url":"/ads/a1.wav","weight":1}""") {
        web.files["$ADS/api/tv/ads/plan"] = """{"ads":[$ads]}""".toByteArray()
        web.files["$ADS/ads/a1.wav"] = wav()
    }

    /** Moves the main looper (and so ExoPlayer) on with real time for loading threads, until [done]. */
    fun idleUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(5)
        }
        return done()
    }

    fun press(activity: Activity, code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
}

/** Waits, with the Compose clock and the main looper (so ExoPlayer) moving, until [done]. */
fun ComposeTestRule.waitFor(ms: Long = 10_000, done: () -> Boolean) = waitUntil(ms) {
    mainClock.advanceTimeBy(50)
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
    Thread.sleep(5)
    done()
}

fun ComposeTestRule.waitForText(text: String, ms: Long = 10_000) = waitFor(ms) {
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
}

/** Scrolls the home screen's list to [text], waiting for the shelves to load it. */
fun ComposeTestRule.scrollHomeTo(text: String) = waitFor {
    runCatching { onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
}

/**
 * Closes the stand-ins once the activities under test are gone: as the outermost rule, so that no
 * screen is left running against a till that no longer answers (which would send it sweeping).
 */
class StandIns(private vararg val servers: AutoCloseable) : ExternalResource() {
    override fun after() = servers.forEach { it.close() }
}
