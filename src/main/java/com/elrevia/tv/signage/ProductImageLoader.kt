package com.elrevia.tv.signage

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

/** Loads and decodes a product image, or null if unavailable. */
internal fun loadProductImageBitmap(product: SignageProduct): ImageBitmap? =
    try {
        // The stream is closed by use even when decoding fails; an undecodable image yields null.
        URL(product.imageUrl).openStream().use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
    } catch (e: Exception) {
        // Network, URL and decode errors all fall back to no image.
        null
    }
