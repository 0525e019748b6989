/*
 * Implements SignageSource over HTTP with JSON bodies. locate probes health endpoints to choose a
 * base origin, and hello, publication, products and mediaUrl each build their request from a base
 * passed in, adding the device id and token as query parameters where needed. Network calls switch
 * to the IO dispatcher, and a failed request or a body that is not valid JSON comes back as null
 * rather than an exception.
 */
package com.elrevia.tv.signage

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Cloud platform ([SignageSource]). */
object PlatformSource : SignageSource {
    override val id = "platform"
    override val pairingInstruction =
        "In Lumora admin, open Digital Signage → Screens → Add screen, and enter"

    private const val ORIGIN = "https://lumora.example"
    private const val DEV_ORIGIN = "http://10.0.2.2:4600" // emulator -> host
    private const val TAG = "LumoraTV/Platform"

    /**
     * The developer origin is tried first, and only when allowDevHosts is set and its health check
     * returns a body; null means no probed origin answered.
     */
    override suspend fun locate(saved: String?, allowDevHosts: Boolean): String? = withContext(Dispatchers.IO) {
        if (allowDevHosts && Http.get("$DEV_ORIGIN/api/health") != null) {
            Log.i(TAG, "using developer platform at $DEV_ORIGIN"); return@withContext DEV_ORIGIN
        }
        if (Http.get("$ORIGIN/api/health") != null) ORIGIN else null.also { Log.w(TAG, "platform unreachable") }
    }

    /**
     * Fields missing from the reply default to unpaired, an empty device id and token, and the
     * name that was sent.
     */
    override suspend fun hello(base: String, code: String, name: String, model: String): TillClient.Hello? =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("code", code).put("name", name).put("model", model).toString()
            val j = Http.post("$base/api/signage/tv/hello", body)?.let {
                try { JSONObject(it) } catch (_: Exception) { null }
            } ?: return@withContext null
            TillClient.Hello(
                paired = j.optBoolean("paired", false),
                deviceId = j.optString("device_id", ""),
                token = j.optString("token", ""),
                name = j.optString("name", name),
            )
        }

    override suspend fun publication(base: String, deviceId: String, token: String, have: Int): JSONObject? =
        withContext(Dispatchers.IO) {
            Http.get("$base/api/signage/tv/publication?device=$deviceId&token=$token&have=$have")
                ?.let { try { JSONObject(it) } catch (_: Exception) { null } }
        }

    override fun mediaUrl(base: String, id: String): String = "$base/api/media/file/$id"

    override suspend fun products(
        base: String, deviceId: String, token: String, limit: Int,
    ): List<SignageProduct>? = withContext(Dispatchers.IO) {
        val body = Http.get("$base/api/signage/tv/products?device=$deviceId&token=$token&limit=$limit")
            ?: return@withContext null
        // The lambda resolves image paths, keeping values that start with http and otherwise
        // joining them to base without a leading slash, so "/img/a.png" becomes "$base/img/a.png".
        parseProducts(body) { if (it.startsWith("http")) it else "$base/${it.trimStart('/')}" }
    }
}
