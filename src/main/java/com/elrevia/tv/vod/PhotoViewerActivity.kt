/*
 * Shows a list of catalog photos full-screen, one at a time, with left/right keys stepping through
 * them and OK toggling a timed slideshow. The list travels in the Intent as parallel arrays,
 * written by open and rebuilt by readSet, and onCreate checks it and picks the starting photo. Key
 * presses and the slideshow timer both move through show, which wraps the index. Compose state
 * (index, slideshow, interactions) drives Viewer to recompose, and the caption overlay fades out a
 * few seconds after the last user input.
 */
package com.elrevia.tv.vod

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.elrevia.tv.elreviaTvColors
import kotlinx.coroutines.delay

/**
 * Full-screen photo viewer with an optional timed slideshow.
 */
class PhotoViewerActivity : ComponentActivity() {

    /**
     * Plain field, not Compose state: it is set once in onCreate before setContent, so Viewer
     * always reads a fixed list.
     */
    private var photos: List<CatalogClient.Photo> = emptyList()
    private var index by mutableStateOf(0)
    private var slideshow by mutableStateOf(false)
    /** Bumped on user input to (re)show the chrome. */
    private var interactions by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photos = readSet(intent)
        // Missing or mismatched extras arrive here as an empty list; finishing early keeps the
        // modulo in show and the list lookups in Viewer from ever seeing a size of zero.
        if (photos.isEmpty()) { finish(); return }
        // An out-of-range start is clamped, e.g. 9 with 5 photos becomes 4, and -2 becomes 0.
        index = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, photos.size - 1)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            MaterialTheme(colorScheme = elreviaTvColors()) {
                Viewer()
            }
        }
    }

    /**
     * Wraps both directions: with n = 5, i = -1 gives ((-1 % 5) + 5) % 5 = 4, and i = 5 gives 0.
     * The slideshow passes fromUser = false so automatic advances do not bring the overlay back.
     */
    private fun show(i: Int, fromUser: Boolean = true) {
        val n = photos.size
        index = ((i % n) + n) % n
        if (fromUser) interactions++
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            // Toggling also bumps interactions so the overlay reappears showing the new slideshow
            // state; returning true consumes the key.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_ENTER -> { slideshow = !slideshow; interactions++; return true }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_NEXT -> { show(index + 1); return true }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> { show(index - 1); return true }
        }
        // Any other key, Back included, gets the default handling.
        return super.onKeyDown(keyCode, event)
    }

    @Composable
    private fun Viewer() {
        val photo = photos[index.coerceIn(0, photos.size - 1)]
        val image = rememberRemoteImage(photo.displayUrl)

        // Warm the cache with the next photo so advancing is instant.
        LaunchedEffect(index) {
            // getOrNull yields null on the last photo, so nothing is prefetched there even though
            // show would wrap to the first.
            photos.getOrNull(index + 1)?.let { Art.load(it.displayUrl) }
        }
        if (slideshow) {
            // Keyed on index, so a manual step restarts the 6-second wait. Turning the slideshow
            // off drops this effect from composition and cancels the pending advance.
            LaunchedEffect(index, slideshow) {
                delay(SLIDE_MS)
                show(index + 1, fromUser = false)
            }
        }

        var visible by remember { mutableStateOf(true) }
        // Show the chrome on input, then let it fade so the picture stands alone.
        LaunchedEffect(interactions) {
            // A new interactions value cancels the running timer and starts a fresh 4-second one;
            // the first composition also runs it, so the overlay shows briefly on open.
            visible = true
            delay(4000)
            visible = false
        }
        val chromeAlpha by animateFloatAsState(if (visible) 1f else 0f, label = "chrome")

        Box(Modifier.fillMaxSize().background(Color.Black)) {
            when (image) {
                is RemoteImage.Loaded -> Image(
                    bitmap = image.bitmap,
                    contentDescription = photo.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                RemoteImage.Failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Can't load this picture.", color = Color(0xFFB9B6C7), fontSize = 20.sp)
                }
                // While loading, only the black background is drawn.
                RemoteImage.Loading -> {}
            }

            // The gradient and the text sit in one box, so they fade together under chromeAlpha.
            Box(Modifier.fillMaxSize().alpha(chromeAlpha), contentAlignment = Alignment.BottomStart) {
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(0.72f to Color.Transparent, 1f to Color(0xCC000000))
                    )
                )
                Column(Modifier.padding(48.dp)) {
                    Text(
                        photo.title, color = Color.White, fontSize = 26.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${index + 1} of ${photos.size}${if (slideshow) "   ·   Slideshow" else ""}",
                        color = Color(0xFFB9B6C7), fontSize = 15.sp,
                    )
                    // Empty box used as a 10 dp vertical gap.
                    Box(Modifier.height(10.dp))
                    Text(
                        "◀ ▶  photo      OK  ${if (slideshow) "stop" else "start"} slideshow",
                        color = Color(0xFF8E8B9C), fontSize = 14.sp,
                    )
                }
            }
        }
    }

    companion object {
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_IDS = "ids"
        private const val EXTRA_TITLES = "titles"
        private const val EXTRA_THUMBS = "thumbs"
        private const val EXTRA_DISPLAYS = "displays"
        private const val EXTRA_WIDTHS = "widths"
        private const val EXTRA_HEIGHTS = "heights"
        /**
         * Time each photo stays on screen during a slideshow.
         */
        private const val SLIDE_MS = 6000L

        /** Hand the whole photo set to the viewer so ◀ ▶ walks the full list. */
        fun open(ctx: Context, photos: List<CatalogClient.Photo>, startIndex: Int) {
            // An empty list launches nothing.
            if (photos.isEmpty()) return
            // One array per field, all in the same order, so readSet can rebuild each photo by
            // position. startIndex is not checked here; onCreate clamps it.
            val i = Intent(ctx, PhotoViewerActivity::class.java)
                .putExtra(EXTRA_INDEX, startIndex)
                .putExtra(EXTRA_IDS, photos.map { it.id }.toTypedArray())
                .putExtra(EXTRA_TITLES, photos.map { it.title }.toTypedArray())
                .putExtra(EXTRA_THUMBS, photos.map { it.thumbUrl }.toTypedArray())
                .putExtra(EXTRA_DISPLAYS, photos.map { it.displayUrl }.toTypedArray())
                .putExtra(EXTRA_WIDTHS, photos.map { it.width }.toIntArray())
                .putExtra(EXTRA_HEIGHTS, photos.map { it.height }.toIntArray())
            ctx.startActivity(i)
        }

        private fun readSet(intent: Intent): List<CatalogClient.Photo> {
            // If any array is missing, the result is an empty list.
            val ids = intent.getStringArrayExtra(EXTRA_IDS) ?: return emptyList()
            val titles = intent.getStringArrayExtra(EXTRA_TITLES) ?: return emptyList()
            val thumbs = intent.getStringArrayExtra(EXTRA_THUMBS) ?: return emptyList()
            val displays = intent.getStringArrayExtra(EXTRA_DISPLAYS) ?: return emptyList()
            val widths = intent.getIntArrayExtra(EXTRA_WIDTHS) ?: return emptyList()
            val heights = intent.getIntArrayExtra(EXTRA_HEIGHTS) ?: return emptyList()
            val n = ids.size
            // Any length that differs from ids gives an empty list rather than a partial one, and
            // onCreate then closes the viewer.
            if (listOf(titles.size, thumbs.size, displays.size, widths.size, heights.size).any { it != n }) {
                return emptyList()
            }
            return List(n) {
                CatalogClient.Photo(
                    id = ids[it],
                    title = titles[it],
                    thumbUrl = thumbs[it],
                    displayUrl = displays[it],
                    width = widths[it],
                    height = heights[it],
                )
            }
        }
    }
}
