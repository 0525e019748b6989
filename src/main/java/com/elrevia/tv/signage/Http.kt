package com.elrevia.tv.signage

import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP(S) calls: the body of a 2xx reply, else null (also on any exception). */
object Http {
    /** [timeoutMs], when given, bounds the connect and the read each. */
    fun get(url: String, timeoutMs: Int? = null): String? = request(url, null, timeoutMs)

    /** POSTs [json] with its content type. */
    fun post(url: String, json: String): String? = request(url, json, null)

    private fun request(url: String, json: String?, timeoutMs: Int?): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs ?: 5_000
                readTimeout = timeoutMs ?: 8_000
                useCaches = false
                if (json != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            if (json != null) conn.outputStream.use { it.write(json.toByteArray()) }
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }
}
