/*
 * Adapts the LAN till client to the signage source interface. Locating, enrolment, publication
 * fetches and media URLs pass straight to TillClient, while products queries the till's product
 * endpoint itself on the IO dispatcher.
 */
package com.elrevia.tv.signage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The LAN till signage source. The unpaired home screen shows [pairingInstruction]
 * with the pairing code; [hello] enrols this TV with the till.
 */
object TillSource : SignageSource {
    override val id = "till"
    override val pairingInstruction = "On the till, open Settings → Digital signage → Add TV, pick Android TV app, and enter"

    override suspend fun locate(saved: String?, allowDevHosts: Boolean) =
        TillClient.discover(saved, allowDevHosts)

    override suspend fun hello(base: String, code: String, name: String, model: String) =
        TillClient.hello(base, code, name, model)

    override suspend fun publication(base: String, deviceId: String, token: String, have: Int) =
        TillClient.publication(base, deviceId, token, have)

    override suspend fun products(base: String, deviceId: String, token: String, limit: Int): List<SignageProduct>? =
        withContext(Dispatchers.IO) {
            // A null result from Http.get makes products return null, not an empty list.
            val j = Http.get("http://$base/api/vendor/signage/tv/products?device=$deviceId&token=$token&limit=$limit")
                ?: return@withContext null
            parseProducts(j) { raw -> if (raw.startsWith("http")) raw else "http://$base/${raw.trimStart('/')}" }
        }

    override fun mediaUrl(base: String, id: String) = TillClient.mediaUrl(base, id)
}
