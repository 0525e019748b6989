/*
 * Shows a shelf of movies. The shelf loads the catalog once, shows a status line and then a
 * horizontal rail of cards. The load writes two state values, `movies` and `failed`, and these
 * decide both the status text and whether the rail is drawn at all. A separate effect refreshes
 * ads so that each card click can pick a preroll at that moment and hand it, with the movie's url
 * and title, to `PlayerActivity.open`. `MovieCard` layers the poster, a dark gradient and the
 * title with its meta text.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Card
import androidx.tv.material3.Text

/**
 * The "Movies" shelf: a title, a status line and a rail with one card per film.
 * Clicking a card plays the movie's stream through [PlayerActivity] with a picked preroll.
 */
@Composable
fun MoviesRow(start: Dp) {
    val ctx = LocalContext.current
    // `null` means the load hasn't finished, or that it failed; `failed` is what tells those two
    // cases apart.
    var movies by remember { mutableStateOf<List<CatalogClient.Movie>?>(null) }
    var failed by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val list = CatalogClient.movies()
        // A `null` result from `movies()` counts as failure, and `movies` stays `null`.
        if (list == null) failed = true else movies = list
    }
    // Refresh the ads so a preroll can be picked when a movie is opened.
    LaunchedEffect(Unit) { Ads.refresh(ctx) }

    Column(modifier = Modifier.padding(horizontal = start)) {
        Text(text = "Movies", color = Color.White, fontSize = 24.sp)
        Spacer(Modifier.height(4.dp))
        Text(
            text = when {
                // This case must come first: after a failure `movies` is still `null`, so without
                // it the line would say "Loading…" forever.
                failed -> "Can't reach the library right now."
                movies == null -> "Loading…"
                // This branch is reached only once `movies` is non-null. For example, a list of 3
                // falls through to "3 to watch".
                movies!!.isEmpty() -> "Nothing here yet."
                else -> "${movies!!.size} to watch"
            },
            color = Color(0xFF8E8B9C), fontSize = 14.sp,
        )
    }
    // This spacer and the rail are emitted outside the padded `Column`, straight into the caller's
    // layout.
    Spacer(Modifier.height(14.dp))

    val list = movies ?: emptyList()
    // While loading, after a failure or with an empty catalog, only the text lines appear.
    if (list.isNotEmpty()) {
        LazyRow(
            contentPadding = PaddingValues(horizontal = start),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            items(list) { movie ->
                MovieCard(movie) {
                    // The preroll is picked on click rather than during composition, so it uses
                    // whatever ads the refresh has loaded by then.
                    PlayerActivity.open(ctx, movie.url, movie.title, Ads.pickPreroll(ctx))
                }
            }
        }
    }
}

@Composable
private fun MovieCard(movie: CatalogClient.Movie, onClick: () -> Unit) {
    // While this is `null`, the card shows only the dark background under the scrim.
    val poster = rememberRemoteBitmap(movie.posterUrl)
    Card(
        onClick = onClick,
        modifier = Modifier.size(width = 300.dp, height = 170.dp),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF16161E))) {
            if (poster != null) {
                Image(
                    bitmap = poster,
                    contentDescription = movie.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Bottom scrim so the title/meta stay legible over any art.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color(0xE0000000)),
                        ),
                    ),
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(14.dp),
            ) {
                Text(
                    text = movie.title,
                    color = Color.White,
                    fontSize = 17.sp,
                    maxLines = 2,
                )
                // A runtime of "1h 42m" on a portrait movie gives "1h 42m · Vertical". A blank
                // runtime on a landscape movie gives an empty line.
                val meta = listOfNotNull(
                    movie.runtime.takeIf { it.isNotBlank() },
                    "Vertical".takeIf { movie.isPortrait() },
                ).joinToString(" · ")
                Text(text = meta, color = Color(0xFFB9B6C7), fontSize = 13.sp)
            }
        }
    }
}
