/*
 * Load state for a remote image: still pending, decoded into a bitmap, or failed.
 */
package com.elrevia.tv.vod

import androidx.compose.ui.graphics.ImageBitmap

sealed class RemoteImage {
    object Loading : RemoteImage()
    data class Loaded(val bitmap: ImageBitmap) : RemoteImage()
    object Failed : RemoteImage()
}
