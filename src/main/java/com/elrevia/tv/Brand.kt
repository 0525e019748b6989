package com.elrevia.tv

import androidx.compose.ui.graphics.Color
import androidx.tv.material3.ColorScheme
import androidx.tv.material3.darkColorScheme

/**
 * Base brand colour, used directly wherever the dark-scheme lighter variant is not required.
 */
val BrandBlue: Color = Color(0xFF0057AF)

/** Lighter variant of [BrandBlue] used as the primary colour in the dark TV scheme. */
val BrandBlueOnDark: Color = Color(0xFF5B9CEB)

/**
 * Dark scheme only; slots not overridden here keep the library's dark defaults, so light surfaces
 * never appear.
 */
fun elreviaTvColors(): ColorScheme = darkColorScheme(
    primary = BrandBlueOnDark,
    onPrimary = Color(0xFF001B38),
    primaryContainer = Color(0xFF00356B),
    onPrimaryContainer = Color(0xFFDCE8F7),
)
