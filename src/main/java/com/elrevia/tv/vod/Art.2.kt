package com.elrevia.tv.vod

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap

/**
 * Compose helpers that load a remote image through [Art.load] and remember the
 * result per URL.
 */
@Composable
fun rememberRemoteBitmap(url: String?): ImageBitmap? {
    // A fresh state per URL, so an image loaded for an earlier URL is never returned for a new
    // one.
    val state = remember(url) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(url) { state.value = url?.let { Art.load(it) } }
    return state.value
}

@Composable
fun rememberRemoteImage(url: String?): RemoteImage {
    val state = remember(url) { mutableStateOf<RemoteImage>(RemoteImage.Loading) }
    LaunchedEffect(url) {
        // Reset to Loading first, so the old result isn't shown while the new URL loads. A null
        // URL or a null load result both end in Failed.
        state.value = RemoteImage.Loading
        state.value = url?.let { Art.load(it) }?.let(RemoteImage::Loaded) ?: RemoteImage.Failed
    }
    return state.value
}
