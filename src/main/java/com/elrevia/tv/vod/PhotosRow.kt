/*
 * Renders the photos section of a TV screen. PhotosRow fetches the photo list once, keeps the
 * result in composable state and builds a header status line from it. Only a non-empty list
 * produces a horizontal row of PhotoCard tiles, each loading its own thumbnail through
 * rememberRemoteBitmap. A click hands the whole list and the tile's index to PhotoViewerActivity.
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
 * Photos section: a header with a status line, then a horizontal row of photo cards loaded from
 * [CatalogClient.photos]. Selecting a photo opens [PhotoViewerActivity] at that photo.
 */
@Composable
fun PhotosRow(horizontalPadding: Dp) {
    val ctx = LocalContext.current
    var photos by remember { mutableStateOf<List<CatalogClient.Photo>?>(null) } // null = loading
    // A separate flag is needed because a failed fetch leaves photos null, which alone would read
    // as loading forever.
    var failed by remember { mutableStateOf(false) }
    // Keyed on Unit, the fetch runs once per entry into composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) {
        val list = CatalogClient.photos()
        // A null result counts as failure, while an empty list is a successful but empty library.
        if (list == null) failed = true else photos = list
    }

    Column(modifier = Modifier.padding(horizontal = horizontalPadding, vertical = 0.dp)) {
        Text(text = "Photos", color = Color.White, fontSize = 24.sp)
        Spacer(modifier = Modifier.height(4.dp))
        // Order matters: failed is checked before the null test, and the null branch comes before
        // the !! uses below. For example, one photo gives "1 picture" and three give "3 pictures".
        val subtitle = when {
            failed -> "Can't reach the library right now."
            photos == null -> "Loading…"
            photos!!.isEmpty() -> "Nothing here yet."
            else -> "${photos!!.size} ${if (photos!!.size == 1) "picture" else "pictures"}"
        }
        Text(text = subtitle, color = Color(0xFF8E8B9C), fontSize = 14.sp)
    }
    Spacer(modifier = Modifier.height(14.dp))
    // Copying the delegated state into a local val allows the smart cast, and the click lambdas
    // capture this snapshot.
    val list = photos
    // Returning here still leaves the header and spacer in place, with no row below them.
    if (list == null) return // still loading / failed — header already says why
    if (list.isEmpty()) return

    LazyRow(
        contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The index is the position in list, so the viewer opens at the chosen photo.
        itemsIndexed(list) { index, item ->
            PhotoCard(item, onClick = { PhotoViewerActivity.open(ctx, list, index) })
        }
    }
}

/** A picture tile with a one-line caption under the fitted image. */
@Composable
private fun PhotoCard(photo: CatalogClient.Photo, onClick: () -> Unit) {
    val thumb = rememberRemoteBitmap(photo.thumbUrl)
    // The 244dp height leaves 44dp under the 200dp square for the caption's 8dp vertical padding
    // and one 15sp line.
    Card(onClick = onClick, modifier = Modifier.size(200.dp, 244.dp)) {
        Column(modifier = Modifier.fillMaxSize().background(Color(0xFF16161E))) {
            // Square picture panel; stays empty until the thumbnail has loaded.
            Box(modifier = Modifier.size(200.dp).background(Color(0xFF0D0D14))) {
                if (thumb != null) {
                    Image(
                        bitmap = thumb,
                        contentDescription = photo.title,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(
                    text = photo.title,
                    color = Color.White,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
