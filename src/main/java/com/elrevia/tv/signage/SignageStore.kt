package com.elrevia.tv.signage

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import org.json.JSONObject

/**
 * Thin persistent store. Holds pairing identity, the chosen source, and the cached
 * publication JSON (the last publication received).
 */
class SignageStore(private val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("elrevia_tv_signage", Context.MODE_PRIVATE)

    val pairingCode: String
        get() = prefs.getString(K_CODE, null) ?: run {
            val pool = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            val rng = SecureRandom()
            // Six characters from a 32-symbol pool give about 1.07 billion codes; the pool omits
            // I, O, 0 and 1 so the code can be read off a screen and typed on the till.
            val c = (1..6).map { pool[rng.nextInt(pool.length)] }.joinToString("")
            // The code is generated once and kept, so it stays stable across reads until prefs are
            // cleared; unpair does not remove it.
            prefs.edit().putString(K_CODE, c).apply()
            c
        }

    // ── source selection (provider-neutral) ─────────────────────────────────
    // K_BASE holds the resolved endpoint of the chosen source; choosing a source clears it.
    var sourceBase: String?
        get() = prefs.getString(K_BASE, null)
        set(v) { prefs.edit { putString(K_BASE, v) } }

    var sourceId: String?
        get() = prefs.getString(K_SOURCE, null)
        set(v) { prefs.edit { putString(K_SOURCE, v) } }

    val source: SignageSource? get() = sourceId?.let(SignageSource::byId)

    fun chooseSource(s: SignageSource) {
        // Switching to a different source drops the old pairing and cached publication, since they
        // belong to the previous source; re-choosing the same source keeps them.
        if (sourceId != null && sourceId != s.id) unpair()
        sourceId = s.id
        // The resolved endpoint belongs to the previous choice, so it is cleared and must be
        // located again.
        prefs.edit { remove(K_BASE) }
    }

    // ── pairing identity ─────────────────────────────────────────────────────
    var deviceId: String
        get() = prefs.getString(K_DEVICE, "") ?: ""
        set(v) { prefs.edit { putString(K_DEVICE, v) } }
    var token: String
        get() = prefs.getString(K_TOKEN, "") ?: ""
        set(v) { prefs.edit { putString(K_TOKEN, v) } }
    /**
     * Both device id and token must be non-empty; an empty string is the stored "absent" value.
     */
    val isPaired: Boolean get() = deviceId.isNotEmpty() && token.isNotEmpty()

    // ── cached publication ───────────────────────────────────────────────────
    private val pubFile get() = File(ctx.filesDir, "signage-publication.json")

    var publicationVersion: Int
        get() = prefs.getInt(K_VERSION, 0)
        private set(v) { prefs.edit { putInt(K_VERSION, v) } }

    /** The cached manifest JSON, or null if we have never received one. */
    fun readPublication(): JSONObject? = try {
        if (pubFile.exists()) JSONObject(pubFile.readText()) else null
    } catch (_: Exception) { null }

    /** Persist a freshly fetched manifest (write tmp, rename, then version). */
    @Throws(IOException::class)
    fun writePublication(version: Int, payload: JSONObject) {
        val tmp = File(ctx.filesDir, "signage-publication.json.incoming")
        tmp.writeText(payload.toString())          // throws if the write fails, leaving the old cache
        // When rename fails, the payload is written straight over the cache file and the temp file
        // is dropped.
        if (!tmp.renameTo(pubFile)) { pubFile.writeText(payload.toString()); tmp.delete() }
        // The version is saved only after the file is in place, so a failed write never records a
        // version whose payload is missing.
        publicationVersion = version
    }

    fun unpair() {
        // Clearing the version along with the file makes the next fetch ask from version 0 and
        // receive a full publication.
        prefs.edit { remove(K_DEVICE).remove(K_TOKEN).remove(K_VERSION) }
        pubFile.delete()
    }

    private companion object {
        const val K_CODE = "pairing_code"; const val K_DEVICE = "device_id"
        const val K_TOKEN = "token"; const val K_VERSION = "publication_version"
        const val K_BASE = "till_base"; const val K_SOURCE = "source_id"
    }
}
