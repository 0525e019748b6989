package com.elrevia.tv.signage

import org.json.JSONObject

/**
 * The seam between the shared signage player and where the document comes from.
 * Only the transport differs per source.
 */
interface SignageSource {

    /** Stable identifier, matched by [byId]. */
    val id: String

    /** Pairing copy this source shows to the user. */
    val pairingInstruction: String

    /** Candidate URL for a stored endpoint. */
    suspend fun locate(saved: String?, allowDevHosts: Boolean): String?

    /** Pair [code] against [base] and return the hello body. */
    suspend fun hello(base: String, code: String, name: String, model: String): TillClient.Hello?

    /** The current publication; [have] is the version already stored. */
    suspend fun publication(base: String, deviceId: String, token: String, have: Int): JSONObject?

    /** URL a media element loads for the media [id] on [base]. */
    fun mediaUrl(base: String, id: String): String

    /** The product list for product slideshows, or null when this source has none. */
    suspend fun products(base: String, deviceId: String, token: String, limit: Int): List<SignageProduct>? = null

    companion object {
        /** Unknown ids fall back to [TillSource]. */
        fun byId(id: String): SignageSource = when (id) {
            // Matching on PlatformSource.id keeps byId consistent with each source's own id.
            PlatformSource.id -> PlatformSource
            else -> TillSource
        }
    }
}

/**
 * Parse a `products[]` body. A missing `products` key yields empty; anything
 * that fails to parse is null. [absolutise] resolves a non-blank image path.
 */
fun parseProducts(
    body: String, absolutise: (String) -> String,
): List<SignageProduct>? = try {
    // No products key is an empty list, not a failure; only a parse exception yields null.
    val arr = JSONObject(body).optJSONArray("products") ?: return emptyList()
    buildList {
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped rather than failing the whole list.
            val obj = arr.optJSONObject(i) ?: continue
            val shops = obj.optJSONArray("shops")
            add(
                SignageProduct(
                    id = obj.optString("id"),
                    name = obj.optString("name"),
                    brand = obj.optString("brand", ""),
                    imageUrl = obj.optString("image", "").let { if (it.isBlank()) "" else absolutise(it) },
                    price = obj.optString("price", ""),
                    shops = (0 until (shops?.length() ?: 0)).mapNotNull { shops?.optString(it)?.takeIf(String::isNotBlank) },
                ),
            )
        }
    }
} catch (e: Exception) {
    null
}
