/*
 * Checks the signage rules on hand-built JSON: SignageResolver's windows, days and block choice,
 * MediaCache's fetch and prune against a loopback till, SignageStore's saved pairing across a
 * source switch, and parseProducts. JUnit makes a new instance per test, so each test gets its own
 * till server, stopped in stop().
 */
package com.elrevia.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elrevia.tv.signage.MediaCache
import com.elrevia.tv.signage.PlatformSource
import com.elrevia.tv.signage.SignageResolver
import com.elrevia.tv.signage.SignageStore
import com.elrevia.tv.signage.TillSource
import com.elrevia.tv.signage.parseProducts
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.SignageStandIn

@RunWith(AndroidJUnit4::class)
class SignageRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val till = SignageStandIn.Till()

    @After fun stop() = till.close()

    private fun window(start: String, end: String) = JSONObject().put("start", start).put("end", end)
    /**
     * Times of day are seconds since midnight, so h(17) is 61200.
     */
    private fun h(hours: Int) = hours * 3600

    @Test fun resolverWindowsDaysAndWrapPastMidnight() {
        val day = window("08:00", "17:00:00")
        assertTrue(SignageResolver.covers(day, 1, h(9), listOf(1)))
        // The end is exclusive, so 17:00 falls outside the window.
        assertFalse(SignageResolver.covers(day, 1, h(17), listOf(1)))
        assertFalse(SignageResolver.covers(day, 2, h(9), listOf(1)))
        val night = window("22:00:00", "02:00:00")
        assertTrue(SignageResolver.covers(night, 2, h(23), listOf(2)))
        assertTrue(SignageResolver.covers(night, 3, h(1), listOf(2))) // the tail belongs to the day it opened
        // 01:00 on day 2 is the tail of a window opened on day 1, and day 1 is not in the list.
        assertFalse(SignageResolver.covers(night, 2, h(1), listOf(2)))
        // The window wraps past midnight: 2 h before it plus 2 h after it gives 14400 seconds.
        assertEquals(h(4), SignageResolver.windowSeconds(night))
        // Equal start and end mean a full 86400-second day, not zero.
        assertEquals(h(24), SignageResolver.windowSeconds(window("06:00:00", "06:00:00")))
        // The id is the path segment after /api/media/file/, with the query dropped.
        assertEquals("abc", SignageResolver.mediaIdFromUrl("https://x/api/media/file/abc?v=2"))
    }

    @Test fun resolverPicksTheFirstVideoBlockByStartThenId() {
        fun block(id: String, track: String = "video") =
            """{"id":"$id","track":"$track","start":"00:00:00","end":"00:00:00","play":"image","media_id":"$id"}"""
        // Every day from 0 to 6 maps to main, so the block a1 in spare is never chosen.
        val days = (0..6).joinToString(",") { "\"$it\":\"main\"" }
        val pub = JSONObject(
            """{"version":7,"tz":"UTC","days":{$days},"timelines":{
            "main":{"blocks":[${block("b2")},${block("a0", "audio")},${block("b1")}]},
            "spare":{"blocks":[${block("a1")}]}}}""",
        )
        val resolved = SignageResolver.resolve(pub)!!
        // All blocks start at 00:00:00 and a0 is audio, so the tie between b1 and b2 goes to the
        // lower id.
        assertEquals("b1", resolved.item!!.id)
        assertEquals(7, resolved.fromPublication)
        assertEquals("silent", resolved.item!!.audio)
        assertNull(SignageResolver.resolve(JSONObject("{}")))
    }

    @Test fun mediaCacheFetchesWholeFilesInsideItsFolderAndPrunes() {
        till.api.mediaFiles["m1"] = byteArrayOf(1, 2, 3)
        till.api.mediaFiles["m2"] = byteArrayOf(4)
        till.api.mediaFiles["empty"] = byteArrayOf()
        val cache = MediaCache(ctx)
        val pub = JSONObject(
            """{"media":[{"id":"m1"},{"url":"/api/media/file/m2"},{"id":"../escape"},{"id":"missing"},{"id":"empty"}]}""",
        )
        // Only m1 (by id) and m2 (by url) are counted: the path escape is refused, missing gets a
        // 404 and empty has no bytes.
        assertEquals(2, runBlocking { cache.prefetch(TillSource, till.base, pub) })
        assertTrue(cache.has("m1") && cache.has("m2"))
        assertFalse(cache.has("missing") || cache.has("empty") || cache.has("../escape"))
        assertEquals(listOf("m1", "m2"), cache.file("m1").parentFile!!.list()!!.sorted())
        // Files already held are not fetched again.
        assertEquals(0, runBlocking { cache.prefetch(TillSource, till.base, pub) })
        assertEquals(cache.file("m1").toURI().toString(), cache.sourceFor(TillSource, till.base, "m1"))
        // An id that is not held is streamed from the till's media path, and an empty id gives
        // null.
        assertEquals("http://${till.base}/api/vendor/signage/media/x", cache.sourceFor(TillSource, till.base, "x"))
        assertNull(cache.sourceFor(TillSource, till.base, ""))
        val part = cache.file("m3.part").apply { writeText("...") }
        cache.prune(JSONObject("{}"))
        assertTrue(cache.has("m1") && cache.has("m2"))
        cache.prune(JSONObject("""{"media":[{"id":"m2"}]}"""))
        assertFalse(cache.has("m1"))
        // Only the ids the list names survive, and the .part file is left alone.
        assertTrue(cache.has("m2") && part.exists())
    }

    @Test fun storeKeepsItsCodeAndDropsThePairingOnASourceSwitch() {
        val store = SignageStore(ctx)
        val code = store.pairingCode
        // The code has six characters, with I, O, 0 and 1 left out.
        assertTrue(code, code.matches(Regex("[A-HJ-NP-Z2-9]{6}")))
        // A second store reads back the same code, so the code is saved rather than made afresh.
        assertEquals(code, SignageStore(ctx).pairingCode)
        store.chooseSource(TillSource)
        store.sourceBase = "127.0.0.1:1"
        store.deviceId = "tv-1"
        store.token = "t"
        store.writePublication(4, JSONObject("""{"timelines":{}}"""))
        // Choosing the current source again keeps the pairing and the publication but clears the
        // saved base.
        store.chooseSource(TillSource)
        assertTrue(store.isPaired)
        assertNull(store.sourceBase)
        assertEquals(4, store.publicationVersion)
        // Switching source drops the pairing and the publication and resets the version to 0,
        // while the code stays.
        store.chooseSource(PlatformSource)
        assertFalse(store.isPaired)
        assertEquals(0, store.publicationVersion)
        assertNull(store.readPublication())
        assertEquals(PlatformSource, store.source)
        assertEquals(code, store.pairingCode)
    }

    @Test fun productsParseWithAbsoluteImages() {
        val list = parseProducts(
            """{"products":[{"id":"1","name":"Rye","image":"/img/1.png","shops":["North"," ",""]},3,{"id":"2","name":"Oat","image":""}]}""",
        ) { "http://till/${it.trimStart('/')}" }!!
        assertEquals(listOf("1", "2"), list.map { it.id })
        assertEquals("http://till/img/1.png", list[0].imageUrl)
        // The bare 3 entry is skipped, and blank shop names are dropped.
        assertEquals(listOf("North"), list[0].shops)
        // An empty image stays empty instead of going through the resolver.
        assertEquals("", list[1].imageUrl)
        assertEquals(emptyList<Any>(), parseProducts("{}") { it })
        assertNull(parseProducts("not json") { it })
    }
}
