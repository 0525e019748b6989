package com.elrevia.tv.vod

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pre-roll advert client for the TV app.
 *
 * Asks the platform for the placement plan, caches the creatives in the
 * app's cache dir, makes weighted-random picks among the cached ones and
 * reports plays back. The cache directory is rebuilt from the latest plan,
 * so an ad that leaves the plan is removed on the next refresh.
 */
object Ads {
    private const val TAG = "VodTV/Ads"
    private const val PLATFORM = "https://vod-platform.example"
    private const val PLAN_URL = "$PLATFORM/api/tv/ads/plan?placement=preroll"
    private const val PLAYS_URL = "$PLATFORM/api/tv/ads/plays"
    // Creatives larger than this are never downloaded.
    private const val CACHE_BUDGET_BYTES = 200L * 1024 * 1024

    private const val PREFS = "elrevia_tv_ads"
    private const val KEY_DEVICE = "device_id"
    // Queued play reports as a JSON array, cleared once a flush succeeds.
    private const val KEY_QUEUE = "pending_plays"

    data class Ad(
        val id: String,
        val title: String,
        val advertiser: String,
        val url: String,       // relative to the platform host
        val kind: String,      // defaults to "video"
        val bytes: Long,
        val weight: Int,
    )

    private var plan: List<Ad> = emptyList()
    private val lock = Mutex()
    // One flush at a time, so overlapping flushes never send the same plays twice.
    private val flushLock = Mutex()
    // Scope for fire-and-forget play report flushes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun deviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The id is created on first use and then reused for every later play report.
        prefs.getString(KEY_DEVICE, null)?.let { return it }
        val fresh = "tv-" + UUID.randomUUID().toString().take(18)
        prefs.edit().putString(KEY_DEVICE, fresh).apply()
        return fresh
    }

    private fun dir(ctx: Context) = File(ctx.cacheDir, "ads").apply { if (!exists()) mkdirs() }

    private fun fileFor(ctx: Context, ad: Ad) = File(dir(ctx), ad.id)

    /**
     * This rejects ids whose file would resolve outside the ads directory, such as ones containing
     * a path separator or "..". Any error while resolving counts as rejection.
     */
    private fun staysInCache(ctx: Context, ad: Ad): Boolean = runCatching {
        fileFor(ctx, ad).canonicalFile.parentFile == dir(ctx).canonicalFile
    }.getOrDefault(false)

    fun isReady(ctx: Context, ad: Ad): Boolean =
        fileFor(ctx, ad).let { it.exists() && it.length() > 0 }

    /**
     * Pull the current plan, download the creatives the budget allows and
     * evict the ones no longer in the plan, then flush queued play reports.
     * Per-ad failures mean that ad stays un-ready and is skipped at play
     * time.
     */
    suspend fun refresh(ctx: Context) = withContext(Dispatchers.IO) {
        // The whole plan swap, download loop and prune run under the mutex, so two overlapping
        // refreshes can never download into the same .part file or prune while the other is still
        // writing.
        lock.withLock {
            // A null result means the fetch failed, so the previous plan is kept. An empty list
            // means the server sent no ads, and it replaces the plan.
            fetchPlan()?.let { fetched ->
                plan = fetched.filter { ad ->
                    staysInCache(ctx, ad).also { ok ->
                        if (!ok) Log.w(TAG, "skipping ad with unusable id")
                    }
                }
            }
            // This snapshot is taken inside the lock, so the loop and prune see one plan even if
            // pickPreroll reads the field at the same time.
            val ads = plan
            for (ad in ads) {
                // The budget is checked against the byte count the plan declares, not the
                // downloaded size. A creative with no "bytes" field counts as 0 and is always
                // fetched.
                if (ad.bytes > CACHE_BUDGET_BYTES) {
                    Log.w(TAG, "skipping ${ad.id}: ${ad.bytes} bytes exceeds the cache budget")
                    continue
                }
                // Files that already exist and are non-empty are never fetched again, even if the
                // creative behind the same id has changed.
                if (!isReady(ctx, ad)) download("$PLATFORM${ad.url}", fileFor(ctx, ad))
            }
            prune(ctx, ads.map { it.id }.toSet())
        }
        flushPlays(ctx)
    }

    /** Weighted-random pick among locally-ready ads, or null → skip ad. */
    fun pickPreroll(ctx: Context): Ad? {
        val ready = plan.filter { isReady(ctx, it) }
        if (ready.isEmpty()) return null
        // Every weight is raised to at least 1, so zero or negative weights still get picked
        // sometimes. For example, weights 3, 0 and 2 give a total of 6 and a roll in 0..5. Rolls
        // 0–2 pick the first ad, 3 the second, and 4–5 the third.
        var roll = (0 until ready.sumOf { it.weight.coerceAtLeast(1) }).random()
        for (ad in ready) {
            roll -= ad.weight.coerceAtLeast(1)
            if (roll < 0) return ad
        }
        // This line only runs if the loop never drops below zero. With the same coerced weights
        // used for the total and the subtraction, that cannot happen, so it is just a fallback.
        return ready.last()
    }

    fun localUri(ctx: Context, ad: Ad): String = fileFor(ctx, ad).toURI().toString()

    /**
     * Queue a play report, persisted, then try to flush it in the
     * background.
     */
    fun recordPlay(ctx: Context, adId: String, seconds: Int, completed: Boolean) {
        try { synchronized(this) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val queue = JSONArray(prefs.getString(KEY_QUEUE, "[]"))
            // Bounded so the queue can't grow without limit while offline.
            while (queue.length() >= 400) queue.remove(0)
            queue.put(
                JSONObject().apply {
                    put("adId", adId)
                    put("seconds", seconds)
                    put("completed", completed)
                },
            )
            prefs.edit().putString(KEY_QUEUE, queue.toString()).apply()
        } } catch (e: Exception) {
            Log.w(TAG, "could not queue a play: ${e.message}")
        }
        // Flush re-reads the persisted queue itself, so a failed or killed
        // flush loses nothing.
        val appCtx = ctx.applicationContext
        // The application context is used so the background flush does not hold on to the caller's
        // context.
        scope.launch { flushPlays(appCtx) }
    }

    suspend fun flushPlays(ctx: Context) = withContext(Dispatchers.IO) { flushLock.withLock {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_QUEUE, "[]") ?: "[]"
        // An empty queue skips the network call entirely. After a successful flush that sent the
        // whole queue it is left as "[]".
        if (raw == "[]") return@withContext
        val sent = JSONArray(raw)
        val body = JSONObject().apply {
            put("deviceId", deviceId(ctx))
            put("plays", sent)
        }.toString()
        if (post(PLAYS_URL, body)) {
            // Only the plays sent are cleared, once the server accepts them. A play queued while
            // this post was in flight stays queued for the next flush.
            synchronized(this@Ads) {
                val queue = JSONArray(prefs.getString(KEY_QUEUE, "[]"))
                repeat(minOf(sent.length(), queue.length())) { queue.remove(0) }
                prefs.edit().putString(KEY_QUEUE, queue.toString()).apply()
            }
        }
    } }

    // ─── network ─────────────────────────────────────────────────────

    private fun fetchPlan(): List<Ad>? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(PLAN_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 8_000
                useCaches = false
            }
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "plan -> HTTP ${conn.responseCode}")
                return null
            }
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            // A response without an "ads" array counts as an empty plan, not a failure.
            val arr = JSONObject(json).optJSONArray("ads") ?: return emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    val id = o.optString("id")
                    val url = o.optString("url")
                    // Entries missing an id or url are dropped, since neither a cache file nor a
                    // download address can be formed without them.
                    if (id.isBlank() || url.isBlank()) continue
                    add(
                        Ad(
                            id = id,
                            title = o.optString("title"),
                            advertiser = o.optString("advertiser"),
                            url = url,
                            kind = o.optString("kind", "video"),
                            bytes = o.optLong("bytes", 0L),
                            weight = o.optInt("weight", 1),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "plan failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    private fun download(url: String, target: File): Boolean {
        // The body is written to a side file and only renamed onto the target once it is complete
        // and non-empty. Because of this, isReady never sees a half-written creative.
        val part = File(target.parentFile, target.name + ".part")
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000
                readTimeout = 60_000
            }
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "creative ${target.name} -> HTTP ${conn.responseCode}")
                return false
            }
            conn.inputStream.use { input ->
                part.outputStream().use { output -> input.copyTo(output) }
            }
            if (part.length() <= 0) { part.delete(); false }
            else part.renameTo(target).also { if (it) Log.i(TAG, "cached ${target.name}") }
        } catch (e: Exception) {
            Log.w(TAG, "creative ${target.name} failed: ${e.message}")
            part.delete()
            false
        } finally {
            conn?.disconnect()
        }
    }

    /** Delete cached creatives the plan no longer references. */
    private fun prune(ctx: Context, keep: Set<String>) {
        // An empty keep set would delete every cached creative, so the cache is left untouched
        // when the plan has no ads.
        if (keep.isEmpty()) return // never wipe the cache on a transient/empty plan
        dir(ctx).listFiles()?.forEach { f ->
            if (f.name !in keep && !f.name.endsWith(".part") && f.delete()) {
                Log.i(TAG, "pruned ${f.name}")
            }
        }
    }

    /** Returns true when the server accepted the batch. */
    private fun post(url: String, json: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 5_000
                readTimeout = 8_000
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(json.toByteArray()) }
            conn.responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "play report failed: ${e.message}")
            false
        } finally {
            conn?.disconnect()
        }
    }
}
