package com.elrevia.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elrevia.tv.vod.PhotosRow

/** Photos row as a lazy list item. */
internal val PhotosRowItem: @Composable LazyItemScope.() -> Unit = { PhotosRow(EDGE) }
