/*
 * Loads a media catalogue once over HTTP, parses its movie, music and photo arrays into immutable
 * data classes, and keeps the result for the rest of the process. Callers use load or the three
 * list accessors; each goes through a mutex, so concurrent first calls share one fetch instead of
 * racing. Entries without the URLs they need are dropped, and relative paths are made absolute
 * against the origin. A failed fetch or parse leaves nothing cached, so the next call tries again.
 */
package com.elrevia.tv.vod

import android.util.Log
import com.elrevia.tv.signage.Http
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches `vod/catalog.json` and resolves site-relative asset URLs against
 * the origin.
 */
object CatalogClient {
    private const val TAG = "StreamTV/Vod"
    private const val ORIGIN = "https://live.media.example"

    /**
     * Each list may be empty but is never null, even when the document has no kinds object at all.
     */
    data class Catalog(
        val movies: List<Movie>,
        val tracks: List<Track>,
        val photos: List<Photo>,
    )

    data class Movie(
        val id: String,
        val title: String,
        val url: String,
        val posterUrl: String?,
        val seconds: Int,
        val width: Int,
        val height: Int,
    ) {
        /**
         * Gives an empty string when the duration is missing or zero.
         */
        val runtime: String get() = mmss(seconds)
        /** True for portrait sources. */
        fun isPortrait(): Boolean = height > width && width > 0
    }

    data class Track(
        val id: String,
        val title: String,
        val artist: String?,
        val album: String?,
        val url: String,
        val coverUrl: String?,
        val seconds: Int,
    ) {
        val runtime: String get() = mmss(seconds)
    }

    data class Photo(
        val id: String,
        val title: String,
        val thumbUrl: String,
        val displayUrl: String,
        val width: Int,
        val height: Int,
    )

    /**
     * Guards cached so that only one coroutine checks and fills it at a time.
     */
    private val lock = Mutex()
    /**
     * Only a successful parse is kept; null means it is not loaded yet or the last attempt failed.
     */
    private var cached: Catalog? = null

    /** Loads (and caches) the catalogue; null if it is unreachable or unparseable. */
    suspend fun load(): Catalog? = lock.withLock {
        // A cached catalogue is returned as is and never refreshed; only null triggers a new
        // fetch.
        if (cached == null) {
            val raw = Http.get("$ORIGIN/vod/catalog.json")
            if (raw == null) {
                Log.w(TAG, "catalogue unreachable")
                cached = null
            } else {
                try {
                    // A missing kinds object is not an error: every parser gets null and returns
                    // an empty list.
                    val kinds = JSONObject(raw).optJSONObject("kinds")
                    cached = Catalog(
                        movies = parseMovies(kinds?.optJSONArray("movies")),
                        tracks = parseTracks(kinds?.optJSONArray("music")),
                        photos = parsePhotos(kinds?.optJSONArray("photos")),
                    )
                } catch (e: Exception) {
                    // Malformed JSON from the JSONObject constructor ends up here; with nothing
                    // cached, a later call fetches again.
                    Log.w(TAG, "catalogue parse failed: ${e.message}")
                    cached = null
                }
            }
        }
        cached
    }

    /**
     * Each accessor runs the shared load on the IO dispatcher, so all three read from the same
     * cached catalogue.
     */
    suspend fun movies(): List<Movie>? = withContext(Dispatchers.IO) { load()?.movies }
    suspend fun tracks(): List<Track>? = withContext(Dispatchers.IO) { load()?.tracks }
    suspend fun photos(): List<Photo>? = withContext(Dispatchers.IO) { load()?.photos }

    private fun parseMovies(arr: JSONArray?): List<Movie> {
        if (arr == null) return emptyList()
        val out = ArrayList<Movie>()
        for (i in 0 until arr.length()) {
            // Array items that are not objects are skipped without failing the whole list.
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url", "")
            // A movie without a playable URL is dropped; other missing fields fall back to empty
            // strings or 0.
            if (url.isBlank()) continue
            out += Movie(
                id = o.optString("id"),
                title = o.optString("title"),
                url = abs(url),
                posterUrl = o.optString("poster", "").takeIf { it.isNotBlank() }?.let(::abs),
                seconds = o.optInt("seconds", 0),
                width = o.optInt("width", 0),
                height = o.optInt("height", 0),
            )
        }
        return out
    }

    private fun parseTracks(arr: JSONArray?): List<Track> {
        if (arr == null) return emptyList()
        val out = ArrayList<Track>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val url = o.optString("url", "")
            if (url.isBlank()) continue
            out += Track(
                id = o.optString("id"),
                title = o.optTrimmedString("title") ?: o.optString("file"),
                artist = o.optTrimmedString("artist"),
                album = o.optTrimmedString("album"),
                url = abs(url),
                coverUrl = o.optTrimmedString("poster")?.let(::abs),
                seconds = o.optInt("seconds", 0),
            )
        }
        return out
    }

    /**
     * Returns a trimmed metadata field, or null when missing/blank. JSON null
     * becomes null too.
     */
    private fun JSONObject.optTrimmedString(name: String): String? {
        // isNull is true both for an absent key and for an explicit JSON null, which stops
        // optString from returning its text form.
        if (isNull(name)) return null
        return optString(name, "").trim().takeIf { it.isNotEmpty() }
    }

    private fun parsePhotos(arr: JSONArray?): List<Photo> {
        if (arr == null) return emptyList()
        val out = ArrayList<Photo>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val poster = o.optString("poster", "")
            val display = o.optString("display", "")
            // A photo is kept only if it has both a thumbnail and a display image.
            if (poster.isBlank() || display.isBlank()) continue
            out += Photo(
                id = o.optString("id"),
                title = o.optString("title"),
                thumbUrl = abs(poster),
                displayUrl = abs(display),
                width = o.optInt("width", 0),
                height = o.optInt("height", 0),
            )
        }
        return out
    }

    /** Resolves a site-relative path against the origin. */
    private fun abs(path: String): String =
        if (path.startsWith("http")) path else ORIGIN + path

    private fun mmss(seconds: Int): String {
        if (seconds <= 0) return ""
        val m = seconds / 60
        val s = seconds % 60
        // Durations of an hour or more get an hour field: 3725 seconds gives m=62, s=5, so
        // "1:02:05", while 125 seconds gives "2:05".
        return if (m >= 60) String.format("%d:%02d:%02d", m / 60, m % 60, s)
        else String.format("%d:%02d", m, s)
    }
}
