package com.elrevia.tv.vod

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cover art helpers: an LRU of decoded cover bitmaps, a backdrop tint derived from a
 * loaded cover (down-sampled to 1×1 → one dominant colour), a stable fallback palette,
 * and the placeholder initial.
 */
object Art {
    /** Decoded-bitmap cache, sized in KB: 1/8 of the max heap, clamped to 2048..16384. */
    private val cache = object : LruCache<String, ImageBitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt().coerceIn(2048, 16384)
    ) {
        // The size is in KB to match the cache limit, assuming 4 bytes per pixel; a 1000×600 cover
        // counts as 2343 KB.
        override fun sizeOf(key: String, value: ImageBitmap) =
            value.width * value.height * 4 / 1024
    }

    /** Cached decoded cover, or null if it cannot be fetched or decoded. */
    suspend fun load(url: String): ImageBitmap? {
        // A cache hit returns without switching dispatcher; only a miss touches the network.
        cache.get(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            try {
                val bmp = URL(url).openStream().use {
                    BitmapFactory.decodeStream(it)
                } ?: return@withContext null
                bmp.asImageBitmap().also { cache.put(url, it) }
            } catch (_: Exception) {
                null
            }
        }
    }

    /** The flat fallback palette, stable by channel id. */
    private val FALLBACKS = listOf(
        Color(0xFF2E4A8B), Color(0xFF6B2E5F), Color(0xFF1F5F52),
        Color(0xFF7A4A1E), Color(0xFF44306E), Color(0xFF2B5C6B),
    )

    fun fallbackColor(id: String): Color =
        FALLBACKS[Math.floorMod(id.hashCode(), FALLBACKS.size)]

    /**
     * The screen backdrop wash: the dominant colour of the loaded cover darkened to 45%,
     * or the stable fallback when no cover is at hand.
     */
    fun screenTint(cover: ImageBitmap?, id: String): Color {
        if (cover == null) return fallbackColor(id)
        return try {
            // A filtered 1×1 scale averages the whole cover into one pixel, which is then darkened
            // to 45% of each channel; for example 200,100,50 becomes about 0.35,0.18,0.09.
            val scaled = Bitmap.createScaledBitmap(
                cover.asAndroidBitmap(), 1, 1, true
            )
            val px = scaled.getPixel(0, 0)
            // The 1×1 bitmap is a separate temporary, so it is recycled right after its pixel is
            // read.
            scaled.recycle()
            Color(android.graphics.Color.red(px) / 255f * 0.45f,
                  android.graphics.Color.green(px) / 255f * 0.45f,
                  android.graphics.Color.blue(px) / 255f * 0.45f)
        } catch (_: Exception) {
            fallbackColor(id)
        }
    }

    /** The cover-placeholder initial: first letter/digit of the title, else ♪. */
    fun initial(title: String): String {
        // Leading punctuation or symbols are skipped, so "(Live) Jazz" gives "L".
        val c = title.trim().firstOrNull { it.isLetterOrDigit() }
        return c?.uppercase() ?: "♪"
    }
}

/**
 * Compose helpers that load a remote image through [Art.load] and remember the
 * result per URL.
 */
@Composable
fun rememberRemoteBitmap(url: String?): ImageBitmap? =
    (rememberRemoteImage(url) as? RemoteImage.Loaded)?.bitmap

@Composable
fun rememberRemoteImage(url: String?): RemoteImage {
    // A fresh state per URL, so an image loaded for an earlier URL is never returned for a new
    // one.
    val state = remember(url) { mutableStateOf<RemoteImage>(RemoteImage.Loading) }
    LaunchedEffect(url) {
        // Reset to Loading first, so the old result isn't shown while the new URL loads. A null
        // URL or a null load result both end in Failed.
        state.value = RemoteImage.Loading
        state.value = url?.let { Art.load(it) }?.let(RemoteImage::Loaded) ?: RemoteImage.Failed
    }
    return state.value
}
