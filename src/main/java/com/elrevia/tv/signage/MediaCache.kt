package com.elrevia.tv.signage

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * On-disk cache for offline-resilient playback. Writes are atomic (.part then
 * rename). [sourceFor] only ever points at files known to be fully on disk,
 * otherwise the source URL, so a partial file can never be rendered.
 */
class MediaCache(ctx: Context) {
    private val dir = File(ctx.filesDir, "signage-media").apply { mkdirs() }

    fun file(id: String) = File(dir, id)
    /**
     * An id that escapes the cache directory (a path separator or "..") is never reported as
     * cached, and a zero-length file counts as absent.
     */
    fun has(id: String) = id.isNotEmpty() && file(id).let { inDir(it) && it.exists() && it.length() > 0 }

    /** True when [f] resolves to an entry directly inside the cache directory. */
    private fun inDir(f: File): Boolean =
        runCatching { f.canonicalFile.parentFile == dir.canonicalFile }.getOrDefault(false)

    /** Local URI when cached (offline), else the source media URL. */
    fun sourceFor(source: SignageSource, base: String, id: String): String? = when {
        id.isEmpty() -> null
        has(id) -> file(id).toURI().toString()
        else -> source.mediaUrl(base, id)
    }

    /** Download any of the current media items not yet cached. Returns how many were fetched. */
    suspend fun prefetch(source: SignageSource, base: String, pub: JSONObject): Int = withContext(Dispatchers.IO) {
        val items = pub.optJSONArray("media") ?: return@withContext 0
        var fetched = 0
        for (i in 0 until items.length()) {
            val t = items.optJSONObject(i) ?: continue
            val cid = t.optString("id", "").ifEmpty {
                // fall back to an id derived from the url if the publication lacks one
                SignageResolver.mediaIdFromUrl(t.optString("url", ""))
            }
            // Skips ids whose file would resolve outside the cache directory, as well as files
            // already on disk, so each item is fetched at most once per call.
            if (cid.isEmpty() || !inDir(file(cid)) || has(cid)) continue
            if (download(source.mediaUrl(base, cid), file(cid))) fetched++
        }
        if (fetched > 0) Log.i(TAG, "cached $fetched new file(s)")
        fetched
    }

    /** Remove cached files that are no longer referenced by the publication. */
    fun prune(pub: JSONObject) {
        val keep = HashSet<String>()
        val items = pub.optJSONArray("media")
        if (items != null) for (i in 0 until items.length()) {
            val t = items.optJSONObject(i) ?: continue
            // Derives ids the same way as prefetch so that kept names match the files it
            // downloaded.
            val cid = t.optString("id", "").ifEmpty { SignageResolver.mediaIdFromUrl(t.optString("url", "")) }
            if (cid.isNotEmpty()) keep.add(cid)
        }
        // A publication with no media array or no usable ids leaves the cache untouched instead of
        // deleting every file.
        if (keep.isEmpty()) return
        dir.listFiles()?.forEach {
            // .part files are left alone because one may belong to a download still in progress.
            if (it.name !in keep && !it.name.endsWith(".part") && it.delete()) {
                Log.i(TAG, "pruned ${it.name}")
            }
        }
    }

    /** Download to .part, rename only on full success. */
    private fun download(url: String, target: File): Boolean {
        val part = File(target.parentFile, target.name + ".part")
        var c: HttpURLConnection? = null
        return try {
            c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 5_000; readTimeout = 60_000
            }
            if (c.responseCode !in 200..299) {
                Log.w(TAG, "media ${target.name} -> HTTP ${c.responseCode}"); return false
            }
            c.inputStream.use { inp -> FileOutputStream(part).use { out -> inp.copyTo(out) } }
            // An empty body is discarded, which matches has() treating zero-length files as
            // absent. The result of the rename becomes the return value.
            if (part.length() > 0) part.renameTo(target) else { part.delete(); false }
        } catch (e: Exception) {
            Log.w(TAG, "media ${target.name} failed: ${e.message}")
            // Removes any partial file so a failed transfer leaves nothing behind.
            part.delete(); false
        } finally {
            c?.disconnect()
        }
    }

    private companion object { const val TAG = "LumoraTV/Media" }
}
