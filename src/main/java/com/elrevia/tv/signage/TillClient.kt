package com.elrevia.tv.signage

import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Finds the till on the network and talks to it over the LAN. The till's
 * address is found automatically, so there is no IP for anyone to type on a
 * remote.
 */
object TillClient {

    private const val TAG = "ElreviaTV/Till"
    private const val TILL_PORT = 3000

    // Emulator loopback addresses, tried one by one before the sweep.
    private val DEV_CANDIDATES = listOf("10.0.2.2:4599", "10.0.2.2:3000")

    data class Hello(
        val paired: Boolean,
        val deviceId: String,
        val token: String,
        val name: String,
    )

    /**
     * Returns the till as `"host:port"`, or null. Probes, in order: a base the
     * user supplied or a previous run found, the development loopback tunnel
     * (emulator only), then an automatic sweep of the local subnet.
     */
    suspend fun discover(saved: String?, allowDevHosts: Boolean): String? {
        if (!saved.isNullOrBlank() && probe(saved)) return saved
        // Development convenience (the loopback tunnel) only — never on a real
        // device, where 10.0.2.2 is nothing.
        if (allowDevHosts) {
            DEV_CANDIDATES.firstOrNull { probe(it) }?.let { return it }
        }
        return sweepLan()
    }

    /** Probe the whole /24 of this TV's own LAN concurrently, so the operator
     *  never has to type an address. */
    private suspend fun sweepLan(): String? = coroutineScope {
        val prefix = localSubnetPrefix() ?: return@coroutineScope null
        Log.i(TAG, "sweeping $prefix.0/24 for a till on :$TILL_PORT")
        (1..254).map { i ->
            async(Dispatchers.IO) {
                val hostPort = "$prefix.$i:$TILL_PORT"
                if (probe(hostPort)) hostPort else null
            }
        }.awaitAll().filterNotNull().firstOrNull()
    }

    /** This device's own /24, read from the interface's address. */
    internal fun localSubnetPrefix(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val nif = interfaces.nextElement()
                if (!nif.isUp || nif.isLoopback) continue
                val addresses = nif.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        return addr.hostAddress?.substringBeforeLast('.')
                    }
                }
            }
            null
        } catch (e: Exception) {
            Log.w(TAG, "could not read local address: ${e.message}")
            null
        }
    }

    /** True when `/health` answers within three seconds with a body that has
     *  a `status` field and contains `ok`. The blocking call can't be cancelled,
     *  so the connection itself is given the three seconds. */
    private suspend fun probe(hostPort: String): Boolean =
        withContext(Dispatchers.IO) {
            withTimeoutOrNull(3_000) { get("http://$hostPort/health", 3_000) }
                ?.let { it.contains("\"status\"") && it.contains("ok") } == true
        }

    /** POST the hello; null when the till does not answer or the reply
     *  cannot be parsed. */
    suspend fun hello(base: String, code: String, name: String, model: String): Hello? =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("code", code).put("name", name).put("model", model).toString()
            val reply = post("http://$base/api/vendor/signage/tv/hello", body)
                ?: return@withContext null
            try {
                val o = JSONObject(reply)
                Hello(
                    paired = o.optBoolean("paired", false),
                    deviceId = o.optString("device_id", ""),
                    token = o.optString("token", ""),
                    name = o.optString("name", name),
                )
            } catch (e: Exception) {
                Log.w(TAG, "hello parse failed: ${e.message}")
                null
            }
        }

    /** Pull the rotation. */
    suspend fun publication(base: String, deviceId: String, token: String, have: Int): JSONObject? =
        withContext(Dispatchers.IO) {
            val url = "http://$base/api/vendor/signage/tv/publication" +
                "?device=$deviceId&token=$token&have=$have"
            get(url)?.let {
                try {
                    JSONObject(it)
                } catch (e: Exception) {
                    null
                }
            }
        }

    fun mediaUrl(base: String, id: String): String =
        "http://$base/api/vendor/signage/media/$id"

    private fun get(url: String, timeoutMs: Int? = null): String? = Http.get(url, timeoutMs)
    private fun post(url: String, json: String): String? = Http.post(url, json)
}
