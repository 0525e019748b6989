/*
 * Plays a film full-screen with ExoPlayer, optionally preceded by a pre-roll ad queued at adIndex
 * of a two-item playlist. onCreate reads the intent extras, stacks the player view, a corner ad
 * badge and an error message, then attaches a listener that ends the ad when playback moves onto
 * the film or the ad fails. While the ad is current, the controller is hidden and remote keys
 * other than back are swallowed. The completion, failure and destroy paths all go through
 * reportAd, whose adReported latch allows at most one Ads.recordPlay call per activity.
 */
package com.elrevia.tv.vod

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

/**
 * Full-screen playback backed by ExoPlayer. Supports a pre-roll ad as the first
 * item of a concatenated playlist: the ad plays, then
 * [Player.Listener.onMediaItemTransition] fires and the film starts on the same player.
 */
class PlayerActivity : ComponentActivity() {
    /**
     * Null before onCreate builds it and after onDestroy releases it, so every reader goes through
     * a null check.
     */
    private var player: ExoPlayer? = null
    private lateinit var view: PlayerView
    private lateinit var adBadge: TextView
    private lateinit var message: TextView

    // Pre-roll ad state. An ad exists iff [adId] is set; the ad plays iff we're on
    // item [adIndex] of the playlist.
    private var adId: String? = null
    private var adAdvertiser: String = ""
    /**
     * Never reassigned, so the ad is item 0 and the film item 1.
     */
    private var adIndex = 0
    /**
     * Latch set before Ads.recordPlay so that a later error, transition or destroy cannot report
     * the same ad again.
     */
    private var adReported = false
    /**
     * Zero means no ad was queued, and reportAd then records 0 watched seconds.
     */
    private var adStartedAtMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // orEmpty turns a missing extra into a blank string, so the check below finishes the
        // activity in both cases.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        if (url.isBlank()) {
            finish()
            return
        }
        val adUri = intent.getStringExtra(EXTRA_AD_URI)
        adId = intent.getStringExtra(EXTRA_AD_ID)
        adAdvertiser = intent.getStringExtra(EXTRA_AD_ADVERTISER).orEmpty()

        view = PlayerView(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
            )
            useController = true
            controllerShowTimeoutMs = 4_000
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setShutterBackgroundColor(Color.BLACK)
            setKeepContentOnPlayerReset(true)
        }
        message = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 20f
            gravity = Gravity.CENTER
            visibility = View.GONE
        }
        // "Ad · Advertiser" label over the corner; hidden during the film so the
        // frame stays clean.
        adBadge = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(28, 18, 28, 18)
            // The ARGB literal exceeds Int range as a Long, hence toInt.
            setBackgroundColor(0xB3000000.toInt())
            visibility = View.GONE
            text = if (adAdvertiser.isNotBlank()) "Ad  ·  $adAdvertiser" else "Ad"
        }
        setContentView(FrameLayout(this).apply {
            addView(view)
            addView(
                adBadge,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    setMargins(48, 48, 0, 0)
                },
            )
            // Added last so the error text draws above both the player and the badge.
            addView(message, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        })

        val exo = ExoPlayer.Builder(this).build().also { player = it }
        view.player = exo
        exo.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "playback failed: ${error.errorCodeName}", error)
                // A bad pre-roll must never block the film: skip the ad and go to the film.
                if (onAd()) {
                    Log.w(TAG, "pre-roll failed; skipping to the film")
                    reportAd(completed = false)
                    showAdChrome(false)
                    if (exo.hasNextMediaItem()) {
                        exo.seekToNextMediaItem()
                        // The failed item left the player idle, so it must be prepared again
                        // before play resumes.
                        exo.prepare()
                        exo.play()
                        return
                    }
                }
                // Reached when the failure was on the film, or when the ad had no following item.
                fail("Can't play this film.")
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Any move onto the film (auto or manual) ends the ad.
                if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED &&
                    exo.currentMediaItemIndex > adIndex
                ) {
                    reportAd(completed = true)
                    showAdChrome(false)
                }
            }
        })
        val film = MediaItem.Builder().setUri(url).setMediaId(title).build()
        if (adUri != null && adId != null) {
            // Starts playback at the ad's index and position 0.
            exo.setMediaItems(listOf(MediaItem.fromUri(adUri), film), adIndex, 0L)
            showAdChrome(true)
            // Taken when the playlist is queued, so the watched time also counts buffering before
            // the first frame.
            adStartedAtMs = System.currentTimeMillis()
        } else {
            exo.setMediaItem(film)
        }
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun fail(text: String) {
        message.text = "$text\n\nPress back to return."
        message.visibility = View.VISIBLE
        view.useController = false
    }

    /**
     * A null player falls back to index 1, which differs from adIndex 0, so after onDestroy clears
     * the player this reads as not on the ad.
     */
    private fun onAd() = adId != null && (player?.currentMediaItemIndex ?: 1) == adIndex

    /** Remote: OK toggles play/pause, left/right seek ±10s. Ignored while the ad plays. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val exo = player ?: return super.onKeyDown(keyCode, event)
        // Back still reaches the default handling so the viewer can leave during the ad.
        if (onAd() && keyCode != KeyEvent.KEYCODE_BACK) return true
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER ->
                if (exo.isPlaying) exo.pause() else exo.play()
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_DPAD_RIGHT ->
                exo.seekTo((exo.currentPosition + 10_000).coerceAtMost(maxOf(exo.duration, 0L)))
            KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_DPAD_LEFT ->
                exo.seekTo((exo.currentPosition - 10_000).coerceAtLeast(0L))
            else -> return super.onKeyDown(keyCode, event)
        }
        // Only keys handled above reach this point, so each one also reveals the controls.
        view.showController()
        return true
    }

    override fun onStop() {
        super.onStop()
        // Pauses without releasing, so the player keeps its position.
        player?.pause()
    }

    private fun showAdChrome(show: Boolean) {
        adBadge.visibility = if (show) View.VISIBLE else View.GONE
        // No user scrubbing past a sponsor read.
        view.useController = !show
        if (show) view.hideController()
    }

    private fun reportAd(completed: Boolean) {
        val id = adId ?: return
        if (adReported) return
        adReported = true
        // Example: 95,400 ms elapsed gives 95 seconds; the result is clamped to between 0 and
        // 3,600.
        val watchedSeconds = if (adStartedAtMs > 0)
            ((System.currentTimeMillis() - adStartedAtMs) / 1000).toInt().coerceIn(0, 3_600)
        else 0
        Ads.recordPlay(this, id, watchedSeconds, completed)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Must run before the player is released and nulled, because onAd reads the current item
        // index from it.
        if (onAd()) reportAd(completed = false) // e.g. back out during the ad
        player?.run {
            stop()
            clearMediaItems()
            release()
        }
        player = null
        // The view is never created when onCreate finishes early on a blank URL.
        if (::view.isInitialized) view.player = null
    }

    companion object {
        private const val TAG = "ElreviaTV/Player"
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_AD_URI = "adUri"
        private const val EXTRA_AD_ID = "adId"
        private const val EXTRA_AD_ADVERTISER = "adAdvertiser"

        /**
         * Without an ad, all three ad extras are null, getStringExtra returns null, and onCreate
         * queues only the film.
         */
        fun open(ctx: Context, url: String, title: String, ad: Ads.Ad? = null) {
            ctx.startActivity(
                Intent(ctx, PlayerActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_AD_URI, ad?.let { Ads.localUri(ctx, it) })
                    .putExtra(EXTRA_AD_ID, ad?.id)
                    .putExtra(EXTRA_AD_ADVERTISER, ad?.advertiser),
            )
        }
    }
}
