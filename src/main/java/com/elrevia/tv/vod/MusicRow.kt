/*
 * Shows the music shelf. It loads the tracks once, shows a status line and then a horizontal rail
 * of cards, each with the cover (or the title's initial on a stable colour), the title and the
 * artist or runtime. A click hands the whole list and the card's index to MusicPlayerActivity.
 */
package com.elrevia.tv.vod

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.Text

/**
 * The "Music" shelf: a title, a status line and a rail with one card per track loaded from
 * [CatalogClient.tracks]. Clicking a card plays the whole list in [MusicPlayerActivity] from there.
 */
@Composable
fun MusicRow(start: Dp) {
    // The click lambdas capture this context so they can start MusicPlayerActivity.
    val ctx = LocalContext.current
    // While loading, tracks is null. After a successful load it holds the list, which may be
    // empty.
    var tracks by remember { mutableStateOf<List<CatalogClient.Track>?>(null) } // null = loading
    // failed is set only when CatalogClient.tracks() returns null. tracks then stays null, so the
    // status check below must test failed before null, or a failed load would read "Loading…"
    // forever.
    var failed by remember { mutableStateOf(false) }
    // The Unit key never changes, so recomposition does not reload. The load runs again only when
    // MusicRow enters composition anew.
    LaunchedEffect(Unit) {
        val list = CatalogClient.tracks()
        // Exactly one of the two states changes, which decides the status line below.
        if (list == null) failed = true else tracks = list
    }

    // The column is padded by start so the title lines up with the first card. The rail below uses
    // contentPadding instead, so its cards can scroll into that margin.
    Column(modifier = Modifier.padding(horizontal = start)) {
        Text(text = "Music", color = Color.White, fontSize = 24.sp)
        Spacer(Modifier.height(4.dp))
        // Branches are chosen in order: failure, then loading, then empty, then a count. For
        // example, the two catalogue tracks read "2 tracks".
        Text(
            text = when {
                failed -> "Can't reach the library right now."
                tracks == null -> "Loading…"
                // A delegated var cannot be smart-cast, so !! is needed even though the branch
                // above has already handled null.
                tracks!!.isEmpty() -> "Nothing here yet."
                else -> "${tracks!!.size} tracks"
            },
            color = Color(0xFF8E8B9C), fontSize = 14.sp,
        )
    }
    // The spacer is outside the column and is always emitted, even when no rail follows.
    Spacer(Modifier.height(14.dp))

    // During loading or after a failure this list is empty, so no rail is composed. The click
    // lambdas capture this same list.
    val list = tracks ?: emptyList()
    if (list.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = start),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The player receives the whole list plus the clicked index. Clicking Second Song
            // sends the titles Sunrise and Second Song with index 1.
            itemsIndexed(list) { index, track ->
                TrackCard(track) { MusicPlayerActivity.open(ctx, list, index) }
            }
        }
    }
}

/**
 * Each card is 200×264 dp: a 200 dp square of art above two single-line texts that are cut off
 * with an ellipsis.
 */
@Composable
private fun TrackCard(track: CatalogClient.Track, onClick: () -> Unit) {
    // A null bitmap is drawn as the title's initial on the fallback colour.
    val cover = rememberRemoteBitmap(track.coverUrl)
    Card(onClick = onClick, modifier = Modifier.size(200.dp, 264.dp)) {
        Column(modifier = Modifier.fillMaxSize().background(Color(0xFF16161E))) {
            // The fallback colour comes from the track id, not the title, so a track keeps its
            // colour whatever its title.
            Box(
                modifier = Modifier.size(200.dp).background(Art.fallbackColor(track.id)),
                contentAlignment = Alignment.Center,
            ) {
                // The cover is cropped to fill the square, so it hides the fallback colour.
                if (cover != null) {
                    Image(
                        bitmap = cover,
                        contentDescription = track.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    // Art.initial skips leading punctuation, so "(Live) Jazz" gives L, and a blank
                    // title gives ♪.
                    Text(Art.initial(track.title), color = Color(0xCCFFFFFF), fontSize = 64.sp)
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(
                    text = track.title,
                    color = Color.White,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Tracks without an artist show their runtime here instead: Sunrise shows Ana,
                // while Second Song shows its runtime.
                Text(
                    text = track.artist ?: track.runtime,
                    color = Color(0xFFB9B6C7),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
