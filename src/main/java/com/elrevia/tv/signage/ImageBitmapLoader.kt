/*
 * Decodes an image block item into a Compose bitmap, reading the cached file for file: sources and
 * streaming any other source as a URL.
 */
package com.elrevia.tv.signage

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

/** Loads and decodes an image block item to an [ImageBitmap], or null if unavailable. */
internal fun loadImageBlockBitmap(
    cache: MediaCache,
    source: SignageSource,
    base: String,
    item: SignageResolver.Item,
): ImageBitmap? {
    // When the cache gives no source, null is returned before any I/O.
    val s = cache.sourceFor(source, base, item.mediaId) ?: return null
    return try {
        if (s.startsWith("file:")) {
            BitmapFactory.decodeFile(cache.file(item.mediaId).absolutePath)?.asImageBitmap()
        } else {
            URL(s).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }
    } catch (e: Exception) {
        // Any failure to open or read the source yields null, as does a stream that decodes to no
        // bitmap.
        null
    }
}
