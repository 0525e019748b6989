package com.elrevia.tv.signage

/** Everything a block needs to render. */
data class RenderContext(
    val source: SignageSource,
    val base: String,
    val cache: MediaCache,
    val deviceId: String,
    val token: String,
)
