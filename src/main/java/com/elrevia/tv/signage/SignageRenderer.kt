/*
 * Renders one signage item fullscreen and fades from the previous item to the new one whenever the
 * item changes. Each item is sent by its kind string to an image, video or product-slideshow
 * block; a null item or an unrecognised kind shows the idle card. The three media blocks load
 * their content in launched effects. Images and product photos are decoded on the IO dispatcher,
 * and each block falls back to the idle card when it has nothing to show. Captions are drawn last,
 * over the image or video.
 */
package com.elrevia.tv.signage

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Renders the current signage item fullscreen, crossfading between items.
 *
 * Images and videos are resolved through [MediaCache] and shown with Image / ExoPlayer,
 * product slideshows cycle through the device's products, and anything else (or no item)
 * shows the idle card.
 */
@Composable
fun SignageRenderer(
    item: SignageResolver.Item?,
    ctx: RenderContext,
    modifier: Modifier = Modifier,
) {
    // The black background shows behind both layers during a fade and behind any block that has
    // not drawn yet.
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        // While a fade runs, the outgoing item and the incoming one are both composed, so each
        // block keeps its own state and effects until it has faded out.
        Crossfade(
            targetState = item,
            animationSpec = tween(600),
            label = "block",
        ) { shown ->
            if (shown == null) {
                IdleCard()
            } else {
                // Kind matching is exact and case-sensitive, so any string not listed here falls
                // through to the idle card.
                when (shown.kind) {
                    "image" -> ImageBlock(shown, ctx.source, ctx.base, ctx.cache)
                    "video" -> VideoBlock(shown, ctx.source, ctx.base, ctx.cache)
                    "product_slideshow" ->
                        ProductsBlock(shown, ctx)
                    else -> IdleCard()
                }
            }
        }
    }
}

/**
 * A still image. The bitmap is decoded once per item off the main thread and held in compose
 * state, so a crossfade doesn't decode it again.
 */
@Composable
private fun ImageBlock(
    item: SignageResolver.Item,
    source: SignageSource,
    base: String,
    cache: MediaCache,
) {
    val bitmap = remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
    val failed = remember(item.id) { mutableStateOf(false) }
    // The decode reruns when the media id changes under the same item id. In that case the
    // remembered bitmap is kept, so the previous image stays on screen until the new decode
    // finishes.
    LaunchedEffect(item.id, item.mediaId) {
        failed.value = false
        val decoded = withContext(Dispatchers.IO) { loadImageBlockBitmap(cache, source, base, item) }
        // A null result marks the load as failed and also clears the bitmap, so the when below
        // shows the idle card instead of a stale image.
        failed.value = decoded == null
        bitmap.value = decoded
    }

    val shown = bitmap.value
    // The states are checked in order: a loaded bitmap, then a failure, then plain black while the
    // decode is still running.
    when {
        shown != null -> {
            Image(
                bitmap = shown,
                contentDescription = item.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            if (item.title.isNotBlank()) Caption(item.title)
        }
        failed.value -> IdleCard()
        else -> Box(Modifier.fillMaxSize().background(Color.Black))
    }
}

@Composable
private fun VideoBlock(
    item: SignageResolver.Item,
    source: SignageSource,
    base: String,
    cache: MediaCache,
) {
    val context = LocalContext.current
    // The player is created once per composition of this block. Its volume and repeat mode come
    // from the item at that moment: full volume only for "own_audio", otherwise muted, and looping
    // all media only when loop is set.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            volume = if (item.audio == "own_audio") 1f else 0f
            repeatMode = if (item.loop) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }
    }
    LaunchedEffect(item.id, item.mediaId) {
        // If the cache has no source for the media, the effect stops before any media item is set.
        // The player stays empty and the view shows only its black shutter.
        val videoUrl = cache.sourceFor(source, base, item.mediaId) ?: return@LaunchedEffect
        player.setMediaItem(MediaItem.fromUri(videoUrl))
        player.prepare()
        player.playWhenReady = true
    }
    // The player is released when this block leaves composition, which includes after it has
    // crossfaded out. It is stopped and cleared before release so playback stops at once.
    DisposableEffect(Unit) { ExoPlayerDisposable(player) }
    AndroidView(
        factory = {
            PlayerView(it).apply {
                // Playback controls are hidden. RESIZE_MODE_ZOOM fills the screen and crops the
                // video rather than letting it show bars.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                this.player = player
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
    if (item.title.isNotBlank()) Caption(item.title)
}

@Composable
private fun ProductsBlock(item: SignageResolver.Item, ctx: RenderContext) {
    // The product list is null until the fetch finishes. The list and the index reset only when
    // the item id changes.
    val products = remember(item.id) { mutableStateOf<List<SignageProduct>?>(null) }
    val index = remember(item.id) { mutableStateOf(0) }

    LaunchedEffect(item.id) {
        products.value = ctx.source.products(ctx.base, ctx.deviceId, ctx.token, 30)
    }
    val list = products.value
    // This early return happens before the cycling effect is created, so cycling starts only once
    // a non-empty list exists.
    if (list.isNullOrEmpty()) {
        IdleCard()
        return
    }

    // Cycle through the available products at the block's per-item duration.
    LaunchedEffect(item.id, list.size) {
        while (true) {
            // Durations below 3 seconds are raised to 3. For example, a duration of 0 waits 3000
            // ms and a duration of 10 waits 10000 ms.
            delay(item.durationSeconds.coerceAtLeast(3) * 1000L)
            // The index wraps to the start. With 4 products, index 3 advances to 0. When the list
            // size changes, the effect restarts and its timer starts over.
            index.value = (index.value + 1) % list.size
        }
    }
    // Applying the modulo again keeps the lookup in range if the list shrinks. Index 5 with 3
    // products selects product 2.
    val product = list[index.value % list.size]
    // The product photo decodes once per product (keyed on its id), off the main thread.
    val photo = remember(product.id) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(product.id, product.imageUrl) {
        // A blank image URL clears the photo without starting a decode, so the layout falls back
        // to its plain form.
        photo.value = if (product.imageUrl.isBlank()) null
        else withContext(Dispatchers.IO) { loadProductImageBitmap(product) }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0F))) {
        // When the product has a photo, it fills the background under a darkening gradient.
        // Products without one keep the plain typographic layout.
        val backdrop = photo.value
        if (backdrop != null) {
            Image(
                bitmap = backdrop,
                contentDescription = product.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // The gradient layer is drawn over the photo, which keeps the white text readable.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color(0x33000000), Color(0xE6000000)))
                ),
            )
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 80.dp, vertical = 64.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The brand line and the space after it appear only when a brand is present.
            if (product.brand.isNotBlank()) {
                Text(
                    text = product.brand.uppercase(),
                    color = Color(0xFF7C5CFF),
                    fontSize = 22.sp,
                )
                Spacer(Modifier.height(10.dp))
            }
            Text(
                text = product.name,
                color = Color.White,
                fontSize = 68.sp,
            )
            Spacer(Modifier.height(28.dp))
            // Retail detail: a headline price when there is one, otherwise the shops that
            // stock it.
            if (product.price.isNotBlank()) {
                // A price takes precedence over the shop list. When the price is blank and there
                // are no shops, this area stays empty apart from the spacers.
                Text(text = product.price, color = Color.White, fontSize = 44.sp)
            } else if (product.shops.isNotEmpty()) {
                // One shop shows "Available at". Three shops show "Available at 3 shops here". The
                // shop names follow on the next line.
                val headline = if (product.shops.size == 1) "Available at" else "Available at ${product.shops.size} shops here"
                Text(text = headline, color = Color(0xFF7E7B8C), fontSize = 20.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    text = product.shops.joinToString("  ·  "),
                    color = Color(0xFFD7D4E3),
                    fontSize = 30.sp,
                )
            }

            Spacer(Modifier.height(36.dp))
            // The counter is one-based: index 0 of 5 products reads "1 / 5".
            Text(
                text = "${index.value + 1} / ${list.size}",
                color = Color(0xFF3F3D4C),
                fontSize = 16.sp,
            )
        }
    }
}

@Composable
private fun IdleCard() {
    // The idle card is shown for a null item, an unknown kind, a failed image decode and an empty
    // or missing product list.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0F)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = "Lumora", color = Color(0xFF2E2B3D), fontSize = 64.sp)
    }
}

@Composable
private fun Caption(text: String) {
    // The outer box fills the screen only to pin the caption to the bottom start corner. It is
    // emitted after the media, so it draws on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
        // The band fades from transparent to dark so the caption text stands out against bright
        // media.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xD9000000))))
                .padding(horizontal = 64.dp, vertical = 48.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(text = text, color = Color.White, fontSize = 34.sp)
        }
    }
}
