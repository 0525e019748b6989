/*
 * Plays a queue of tracks in an ExoPlayer and draws a full-screen now-playing view with Compose.
 * `open` packs each track field into parallel Intent extras, and `onCreate` rebuilds the queue
 * with `readQueue`, clamps the start index and loads every track into one player. The player
 * listener writes into Compose-backed fields (`index`, `playing`, `failed`, `positionMs`), so the
 * screen redraws on player events, while a polling loop keeps the position current. Key presses
 * drive the player directly. `onStop` pauses it, and `onDestroy` releases it and sets it to null,
 * after which keys fall through to the default handling.
 */
package com.elrevia.tv.vod

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.elrevia.tv.elreviaTvColors
import kotlinx.coroutines.delay

/**
 * Android TV music player. Plays an audio queue full screen, showing the current track, its
 * progress and the next track.
 *
 * Controlled with the D-pad, Enter and the media keys.
 */
class MusicPlayerActivity : ComponentActivity() {

    /**
     * Null before `onCreate` builds the player, and again after `onDestroy`; it also stays null
     * when `onCreate` finishes early on an empty queue. `onKeyDown` depends on that to pass keys
     * through.
     */
    private var player: ExoPlayer? = null

    /**
     * Backed by Compose state, so writes from the player listener or the polling loop recompose
     * the `setContent` block. It mirrors the player's current media item index.
     */
    private var index by mutableStateOf(0)
    private var playing by mutableStateOf(false)
    private var positionMs by mutableStateOf(0L)
    /**
     * Set on a player error and cleared on the next media item transition, so the error text stays
     * tied to the track that failed.
     */
    private var failed by mutableStateOf(false)

    /**
     * Fixed once `onCreate` has run. Its indices match the player's media item indices because
     * `setMediaItems` maps the list in order.
     */
    private var queue: List<CatalogClient.Track> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        queue = readQueue(intent)
        // `readQueue` returns empty when extras are missing or their lengths disagree. Finishing
        // before the player is built leaves `player` null.
        if (queue.isEmpty()) {
            finish()
            return
        }
        // Clamps an out-of-range start, for example index 7 with 3 tracks becomes 2, and -1
        // becomes 0.
        index = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, queue.size - 1)

        val exo = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true, // take audio focus
            )
            .build()
            .also { p ->
                p.setMediaItems(queue.map { MediaItem.fromUri(it.url) }, index, 0L)
                // This listener is the only path from player events into the screen state.
                p.addListener(object : Player.Listener {
                    override fun onIsPlayingChanged(isPlaying: Boolean) { playing = isPlaying }
                    override fun onPlayerError(error: PlaybackException) {
                        Log.w("ElreviaTV/Music", "playback failed: ${error.errorCodeName}", error)
                        failed = true
                    }
                    // Reads the index back from the player instead of counting, so automatic
                    // advance, next and previous all land on the right track. Resetting the
                    // position keeps the bar from showing the old track's time until the next
                    // poll.
                    override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                        index = p.currentMediaItemIndex
                        positionMs = 0
                        failed = false
                    }
                })
                // Playback starts at the chosen item from position 0 once preparation is done.
                p.prepare()
                p.playWhenReady = true
            }
        player = exo

        setContent {
            MaterialTheme(colorScheme = elreviaTvColors()) {
                // `next` is null on the last track, which hides the "Up next" line.
                NowPlaying(
                    track = queue[index.coerceIn(0, queue.size - 1)],
                    next = queue.getOrNull(index + 1),
                    positionMs = positionMs,
                    playing = playing,
                    failed = failed,
                    index = index,
                    total = queue.size,
                )
            }
        }
    }

    /**
     * Handled keys return true so the system does not act on them as well; every other key, and
     * every key once there is no player, goes to the default handler.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val p = player ?: return super.onKeyDown(keyCode, event)
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_ENTER ->
                if (p.isPlaying) p.pause() else p.play()
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                p.seekTo((p.currentPosition + SEEK_MS).coerceAtLeast(0))
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND ->
                p.seekTo((p.currentPosition - SEEK_MS).coerceAtLeast(0))
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT ->
                if (p.hasNextMediaItem()) p.seekToNextMediaItem()
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS ->
                if (p.hasPreviousMediaItem()) p.seekToPreviousMediaItem()
            else -> return super.onKeyDown(keyCode, event)
        }
        return true
    }

    @Composable
    private fun NowPlaying(
        track: CatalogClient.Track,
        next: CatalogClient.Track?,
        positionMs: Long,
        playing: Boolean,
        failed: Boolean,
        index: Int,
        total: Int,
    ) {
        // Poll the player's position every half second.
        LaunchedEffect(Unit) {
            // Keyed to `Unit`, this loop starts once when NowPlaying enters composition and is
            // cancelled when it leaves. It writes the activity field through `this@`, because the
            // `positionMs` parameter shadows it.
            while (true) {
                this@MusicPlayerActivity.positionMs = player?.currentPosition ?: 0L
                delay(500)
            }
        }
        // Null while the cover is loading or when there is none. The accent colour is derived from
        // the art and the track id, and it tints both the background and the cover box.
        val art = rememberRemoteBitmap(track.coverUrl)
        val accent = Art.screenTint(art, track.id)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.linearGradient(
                        listOf(accent, Color(0xFF0A0A0F)),
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(modifier = Modifier.fillMaxSize().padding(64.dp), verticalAlignment = Alignment.CenterVertically) {
                // Cover
                Box(
                    modifier = Modifier
                        .size(340.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(accent),
                    contentAlignment = Alignment.Center,
                ) {
                    if (art != null) {
                        Image(bitmap = art, contentDescription = track.title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else {
                        // When there is no bitmap, the cover shows `Art.initial` of the title
                        // instead.
                        Text(Art.initial(track.title), color = Color(0xCCFFFFFF), fontSize = 120.sp)
                    }
                }
                Spacer(Modifier.width(48.dp))
                Column(modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                    // Shown one-based: index 0 of 5 tracks reads "1 of 5".
                    Text("${index + 1} of $total", color = Color(0xFF9E9BAC), fontSize = 15.sp)
                    Spacer(Modifier.height(10.dp))
                    Text(track.title, color = Color.White, fontSize = 44.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    track.artist?.let {
                        Spacer(Modifier.height(6.dp))
                        Text(it, color = Color(0xFFD6D3E2), fontSize = 22.sp)
                    }
                    track.album?.let {
                        Spacer(Modifier.height(2.dp))
                        Text(it, color = Color(0xFF9E9BAC), fontSize = 16.sp)
                    }

                    Spacer(Modifier.height(28.dp))
                    // The total time comes from the track's `seconds` metadata, not from the
                    // player.
                    Progress(positionMs = positionMs, durationSeconds = track.seconds)

                    Spacer(Modifier.height(24.dp))
                    // A failure takes priority over the playing and paused states.
                    Text(
                        if (failed) "Can't play this track." else if (playing) "Playing" else "Paused",
                        color = if (failed) Color(0xFFFF9A9A) else Color(0xFFD6D3E2),
                        fontSize = 16.sp,
                    )
                    next?.let {
                        Spacer(Modifier.height(4.dp))
                        Text("Up next  ${it.title}", color = Color(0xFF9E9BAC), fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.height(22.dp))
                    Text("OK  play / pause      \u25c0 \u25b6  10 seconds      \u25b2 \u25bc  track", color = Color(0xFF7E7B8C), fontSize = 14.sp)
                }
            }
        }
    }

    @Composable
    private fun Progress(positionMs: Long, durationSeconds: Int) {
        // Example: 90 000 ms into a 180-second track gives 0.5. A duration of zero or less gives
        // an empty bar, and the clamp keeps the bar full if the position runs past the stated
        // duration.
        val durationMs = durationSeconds.toLong() * 1000
        val fraction = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
        Column(modifier = Modifier.width(520.dp)) {
            Box(modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color(0x33FFFFFF))) {
                Box(modifier = Modifier.fillMaxWidth(fraction).height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White))
            }
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(clock(positionMs / 1000), color = Color(0xFFB9B6C7), fontSize = 14.sp)
                Text(clock(durationSeconds.toLong()), color = Color(0xFFB9B6C7), fontSize = 14.sp)
            }
        }
    }

    /**
     * Formats minutes and zero-padded seconds, so 125 becomes "2:05". Zero or a negative value
     * shows "0:00".
     */
    private fun clock(seconds: Long): String =
        if (seconds <= 0) "0:00" else "%d:%02d".format(seconds / 60, seconds % 60)

    override fun onStop() {
        super.onStop()
        // Audio stops when the screen is no longer visible. Nothing resumes playback on return, so
        // it stays paused until the user presses play.
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing frees the player's resources. Setting it to null afterwards makes later
        // `onKeyDown` calls fall through.
        player?.run { stop(); clearMediaItems(); release() }
        player = null
    }

    companion object {
        /**
         * Matches the "10 seconds" hint shown on screen.
         */
        private const val SEEK_MS = 10_000L
        private const val EXTRA_INDEX = "index"

        /**
         * These are parallel arrays with one entry per track, in queue order; `readQueue` requires
         * that they all have the same length.
         */
        private const val EXTRA_IDS = "ids"
        private const val EXTRA_TITLES = "titles"
        private const val EXTRA_ARTISTS = "artists"
        private const val EXTRA_ALBUMS = "albums"
        private const val EXTRA_URLS = "urls"
        private const val EXTRA_COVERS = "covers"
        private const val EXTRA_SECONDS = "seconds"

        /**
         * An empty list starts nothing. `startIndex` is not checked here because `onCreate` clamps
         * it. A null artist, album or cover is sent as an empty string, because the arrays cannot
         * hold nulls.
         */
        fun open(ctx: Context, tracks: List<CatalogClient.Track>, startIndex: Int) {
            if (tracks.isEmpty()) return
            // The whole queue goes into the extras, so the player can move between tracks.
            ctx.startActivity(
                Intent(ctx, MusicPlayerActivity::class.java)
                    .putExtra(EXTRA_INDEX, startIndex)
                    .putExtra(EXTRA_IDS, tracks.map { it.id }.toTypedArray())
                    .putExtra(EXTRA_TITLES, tracks.map { it.title }.toTypedArray())
                    .putExtra(EXTRA_ARTISTS, tracks.map { it.artist ?: "" }.toTypedArray())
                    .putExtra(EXTRA_ALBUMS, tracks.map { it.album ?: "" }.toTypedArray())
                    .putExtra(EXTRA_URLS, tracks.map { it.url }.toTypedArray())
                    .putExtra(EXTRA_COVERS, tracks.map { it.coverUrl ?: "" }.toTypedArray())
                    .putExtra(EXTRA_SECONDS, tracks.map { it.seconds }.toIntArray()),
            )
        }

        /**
         * Any missing array, or a length that differs from the URL count, yields an empty list,
         * which makes `onCreate` finish. Empty strings turn back into null for artist, album and
         * cover, so a genuinely empty value also arrives as null.
         */
        private fun readQueue(intent: Intent): List<CatalogClient.Track> {
            val urls = intent.getStringArrayExtra(EXTRA_URLS) ?: return emptyList()
            val ids = intent.getStringArrayExtra(EXTRA_IDS) ?: return emptyList()
            val titles = intent.getStringArrayExtra(EXTRA_TITLES) ?: return emptyList()
            val artists = intent.getStringArrayExtra(EXTRA_ARTISTS) ?: return emptyList()
            val albums = intent.getStringArrayExtra(EXTRA_ALBUMS) ?: return emptyList()
            val covers = intent.getStringArrayExtra(EXTRA_COVERS) ?: return emptyList()
            val seconds = intent.getIntArrayExtra(EXTRA_SECONDS) ?: return emptyList()
            val n = urls.size
            if (listOf(ids.size, titles.size, artists.size, albums.size, covers.size, seconds.size).any { it != n }) return emptyList()
            return List(n) { i ->
                CatalogClient.Track(
                    id = ids[i],
                    title = titles[i],
                    artist = artists[i].ifEmpty { null },
                    album = albums[i].ifEmpty { null },
                    url = urls[i],
                    coverUrl = covers[i].ifEmpty { null },
                    seconds = seconds[i],
                )
            }
        }
    }
}
