package com.elrevia.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.elrevia.tv.vod.MusicRow

/** Music row as a lazy list item. */
internal val MusicRowItem: @Composable LazyItemScope.() -> Unit = { MusicRow(EDGE) }
