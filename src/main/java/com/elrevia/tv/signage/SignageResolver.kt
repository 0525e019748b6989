package com.elrevia.tv.signage

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.max
import org.json.JSONObject

/**
 * Pure timeline resolver for the offline schedule engine.
 *
 * The publication's `days` maps a day-of-week to a timeline (track); every
 * track's blocks are evaluated at the current wall-clock instant in the
 * publication's timezone. Windows whose end is not after their start wrap past
 * midnight. The first covering block on the video track, ordered by start and
 * then id, is the one that plays.
 */
object SignageResolver {

    data class Item(
        val id: String,
        val kind: String,
        val url: String,
        /** Asset id: the block's media_id, else derived from the url path; "" when neither has one. */
        val mediaId: String,
        val durationSeconds: Int,
        val mediaSeconds: Int?,
        val loop: Boolean,
        val title: String,
        val style: String?,
        val audio: String,
    )

    data class Resolved(
        val kind: String,
        val item: Item?,
        val fromPublication: Int,
        val tz: String,
    )

    /** "HH:MM:SS" → seconds. */
    fun seconds(t: String?): Int {
        val p = (t ?: "").split(":")
        // Missing or non-numeric fields count as 0, so "08:30" is 30600 and null or "" is 0.
        fun n(i: Int) = p.getOrNull(i)?.toIntOrNull() ?: 0
        return n(0) * 3600 + n(1) * 60 + n(2)
    }

    fun covers(block: JSONObject, dow: Int, secs: Int, days: List<Int>): Boolean {
        val s = seconds(block.optString("start"))
        val e = seconds(block.optString("end"))
        val wraps = e <= s
        // Wrapping windows cover from start to midnight and from midnight up to end; an equal
        // start and end therefore covers the whole day.
        val inWin = if (wraps) (secs >= s || secs < e) else (secs >= s && secs < e)
        if (!inWin) return false
        var day = dow
        // A wrapping window's after-midnight tail is checked against the previous day: with
        // 22:00-02:00, 01:00 on day 3 counts as day 2, so the days list must name the day the
        // window opened.
        if (wraps && secs < e) day = (day + 6) % 7   // after-midnight tail belongs to prev day
        return day in days
    }

    /** Length of the block's window in seconds (wrapping past midnight), at least 1. */
    fun windowSeconds(block: JSONObject): Int {
        val s = seconds(block.optString("start"))
        val e = seconds(block.optString("end"))
        // Example: start 22:00:00, end 02:00:00 gives 7200 + 86400 - 79200 = 14400; equal start
        // and end gives a full 86400.
        return max(1, if (e > s) e - s else e + 86400 - s)
    }

    /** Wall clock in the publication timezone (wall-clock semantics). */
    fun now(tz: String): Pair<Int, Int> {
        val zone = try { TimeZone.getTimeZone(tz.ifBlank { "Europe/Rome" }) } catch (_: Exception) { TimeZone.getDefault() }
        val c = Calendar.getInstance(zone)
        // DAY_OF_WEEK runs 1..7 from Sunday, so dow is 0 for Sunday through 6 for Saturday,
        // matching the keys of days.
        val dow = (c.get(Calendar.DAY_OF_WEEK) - 1).let { if (it < 0) 0 else it }
        val secs = c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 +
            c.get(Calendar.SECOND)
        return dow to secs
    }

    /** Resolve the document's state at the current wall-clock instant. */
    fun resolve(pub: JSONObject?): Resolved? {
        if (pub == null) return null
        val timelines = pub.optJSONObject("timelines") ?: return null
        val tz = pub.optString("tz", "Europe/Rome")
        val (dow, secs) = now(tz)
        val slideSeconds = pub.optJSONObject("display")?.optInt("slide_seconds", 8) ?: 8

        // track → days the track plays (inverse of the days map)
        val trackDays = HashMap<String, MutableList<Int>>()
        pub.optJSONObject("days")?.let { m ->
            m.keys().forEach { k ->
                val track = m.optString(k, "")
                if (track.isEmpty()) return@forEach
                // Day keys that are not integers are skipped; a track listed under several days
                // collects all of them.
                val d = k.toIntOrNull() ?: return@forEach
                trackDays.getOrPut(track) { ArrayList() }.add(d)
            }
        }

        data class Entry(val b: JSONObject, val days: List<Int>)
        val entries = ArrayList<Entry>()
        timelines.keys().forEach { track ->
            val days = trackDays[track]
            // Tracks named by no day never play, even if they hold blocks.
            if (days.isNullOrEmpty()) return@forEach
            val tl = timelines.optJSONObject(track) ?: return@forEach
            val blocks = tl.optJSONArray("blocks") ?: return@forEach
            for (i in 0 until blocks.length()) {
                val b = blocks.optJSONObject(i) ?: continue
                entries.add(Entry(b, days))
            }
        }
        // deterministic tie-break: start ASC then id ASC
        entries.sortWith(compareBy({ it.b.optString("start") }, { it.b.optString("id") }))

        // first covering block on the video track, in the order above
        val block = entries.firstOrNull {
            // A block with no track counts as video; other tracks are collected but never chosen
            // here.
            it.b.optString("track", "video") == "video" && covers(it.b, dow, secs, it.days)
        }?.b

        val fromPub = pub.optInt("version", 0)
        // A resolved "none" still carries version and tz, unlike the null returned when there is
        // no publication or timelines.
        if (block == null || block.optString("kind") == "none" || block.optString("play") == "none") {
            return Resolved("none", null, fromPub, tz)
        }
        val kind = block.optString("kind")
        val item = itemFor(block, slideSeconds)
        return Resolved(kind, item, fromPub, tz)
    }

    private fun itemFor(b: JSONObject, slideSeconds: Int): Item {
        val play = b.optString("play")
        val winSeconds = windowSeconds(b)
        val media = b.optInt("media_seconds", 0)
        val url = b.optString("url", "")
        val id = b.optString("id")
        val kind = if (play == "products") "product_slideshow" else play
        val mediaId = b.optString("media_id", "").ifEmpty { mediaIdFromUrl(url) }
        return Item(
            id = id,
            kind = kind,
            url = url,
            mediaId = mediaId,
            durationSeconds = if (play == "products") slideSeconds else winSeconds,
            mediaSeconds = if (media > 0) media else null,
            // replay fills the window when the media is shorter — unset = auto-advance past it
            loop = media > 0 && winSeconds > media + 1,
            title = b.optString("title", ""),
            style = b.optString("style", "").ifEmpty { null },
            // Only an EXPLICIT own_audio lets the screen unmute; anything else
            // (default/absent) means the media stays silent.
            audio = if (b.optString("audio") == "own_audio") "own_audio" else "silent",
        )
    }

    /** Hosted media id from the url path: /api/media/file/<id> or /api/music/file/<id>. */
    fun mediaIdFromUrl(url: String): String {
        for (prefix in listOf("/api/media/file/", "/api/music/file/")) {
            val at = url.indexOf(prefix)
            if (at < 0) continue
            // The id ends at the first '?' or '/', so "/api/media/file/abc?x=1" gives "abc"; the
            // first prefix found wins.
            return url.substring(at + prefix.length).substringBefore('?').substringBefore('/')
        }
        return ""
    }
}
