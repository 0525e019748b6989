/*
 * Tests Ads against a WebStandIn that serves the ad plan and creatives from the ADS host and
 * collects play reports. Ads.refresh loads the plan, caches creatives under cacheDir/ads and
 * prunes files the plan no longer names. Ads.pickPreroll draws a cached ad by weight, and
 * Ads.recordPlay queues a play that a later flush posts. Each test gets a fresh web, and
 * Fixtures.reset empties the Ads plan singleton, so no plan carries over from an earlier test; the
 * web is closed after each test.
 */
package com.elrevia.tv

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elrevia.tv.vod.Ads
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.WebStandIn

@RunWith(AndroidJUnit4::class)
class AdsTest {
    /**
     * JUnit builds a new instance per test, so this initializer clears the singletons before every
     * test, ahead of anything the test loads.
     */
    private val web = WebStandIn().also { Fixtures.reset() }
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Refresh keeps one file per cached ad id here; the assertions read this directory to see what
     * was kept and pruned.
     */
    private val dir = File(ctx.cacheDir, "ads")

    @After fun stop() = web.close()

    /**
     * bytes is the size the plan declares for the creative; the url always points at /ads/<id>.wav
     * on the ADS host.
     */
    private fun ad(id: String, weight: Int = 1, bytes: Long = 0) =
        """{"id":"$id","advertiser":"Acme","url":"/ads/$id.wav","weight":$weight,"bytes":$bytes}"""

    /**
     * The stale "gone" file is pruned, "..%2Fescape" leaves no file, and "big" is served but
     * declared as 300 shl 20 = 314,572,800 bytes, so it is not cached. That leaves a1 as the only
     * file, the only pick, and the only play in the report.
     */
    @Test fun refreshCachesWithinBudgetPrunesPicksAndReportsPlays() {
        dir.mkdirs(); File(dir, "gone").writeText("old creative")
        Fixtures.adPlan(web, listOf(ad("a1"), ad("..%2Fescape"), ad("big", bytes = 300L shl 20)).joinToString(","))
        web.files["${Fixtures.ADS}/ads/big.wav"] = Fixtures.wav()
        runBlocking { Ads.refresh(ctx) }
        assertEquals(setOf("a1"), dir.list()!!.toSet())
        assertEquals("a1", Ads.pickPreroll(ctx)?.id)
        Ads.recordPlay(ctx, "a1", 5, true)
        // recordPlay returns before its report is posted, so the test polls until the web has
        // received one.
        assertTrue(Fixtures.idleUntil { web.plays.isNotEmpty() })
        val report = JSONObject(web.plays.single())
        assertEquals(Ads.deviceId(ctx), report.getString("deviceId"))
        assertEquals("""[{"adId":"a1","seconds":5,"completed":true}]""", report.getJSONArray("plays").toString())
    }

    /**
     * The hook runs once, because it clears itself first, while the first report is being posted.
     * It records a2 in the middle of that flush. The two reports together must list a1 then a2,
     * each exactly once.
     */
    @Test fun aPlayRecordedWhileAFlushIsInFlightIsReportedOnceByTheNext() {
        web.whilePlayInFlight = { web.whilePlayInFlight = {}; Ads.recordPlay(ctx, "a2", 1, false) }
        Ads.recordPlay(ctx, "a1", 5, true)
        Fixtures.idleUntil { web.plays.size == 2 }
        val reported = web.plays.map { JSONObject(it).getJSONArray("plays") }
        assertEquals(listOf("a1", "a2"), reported.flatMap { p -> (0 until p.length()).map { p.getJSONObject(it).getString("adId") } })
    }

    /**
     * With weights 3 and 0, the bounds fit a 3 to 1 split of 400 draws, about 300 and 100. A zero
     * weight must still be drawn sometimes.
     */
    @Test fun pickIsWeightedAndAZeroWeightStillPlays() {
        Fixtures.adPlan(web, ad("a1", weight = 3) + "," + ad("a2", weight = 0))
        web.files["${Fixtures.ADS}/ads/a2.wav"] = Fixtures.wav()
        runBlocking { Ads.refresh(ctx) }
        val picks = List(400) { Ads.pickPreroll(ctx)!!.id }.groupingBy { it }.eachCount()
        assertTrue(picks.toString(), picks.getValue("a2") in 50..150 && picks.getValue("a1") > 250)
    }

    /**
     * The default plan caches a1. The plan is then removed, so the next refresh fails, and plays
     * are refused, so they stay queued. Once an empty plan is served and plays are accepted, the
     * a1 file is still there and the queued play is posted exactly once.
     */
    @Test fun failedOrEmptyPlanKeepsTheCacheAndRejectedPlaysStayQueued() {
        Fixtures.adPlan(web)
        runBlocking { Ads.refresh(ctx) }
        web.files.remove("${Fixtures.ADS}/api/tv/ads/plan")
        web.acceptPlays = false
        Ads.recordPlay(ctx, "a1", 2, false)
        // refusedPlays counts rejected posts. Waiting for 1 ensures the flush that recordPlay
        // started has already failed before refresh runs.
        assertTrue(Fixtures.idleUntil { web.refusedPlays.get() == 1 }) // its own flush was refused
        runBlocking { Ads.refresh(ctx) }
        assertEquals("a1", Ads.pickPreroll(ctx)?.id) // a plan that fails to load leaves the old one
        assertTrue(web.plays.isEmpty())
        // An empty ads list loads, unlike the missing plan, but a1's file must survive it (checked
        // below).
        web.files["${Fixtures.ADS}/api/tv/ads/plan"] = """{"ads":[]}""".toByteArray()
        web.acceptPlays = true
        runBlocking { Ads.refresh(ctx) }
        assertTrue(File(dir, "a1").exists())
        // The refresh itself delivers the play that was refused earlier. It arrives as one report,
        // still marked incomplete.
        assertEquals(1, web.plays.size)
        assertTrue(web.plays[0].contains("\"completed\":false"))
    }
}
