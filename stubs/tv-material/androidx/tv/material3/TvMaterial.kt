/*
 * Stand-in for androidx.tv:tv-material (package androidx.tv.material3), which no registry here
 * serves. It holds only the members and parameters that this app calls and hands each on to
 * androidx.compose.material3.
 */
package androidx.tv.material3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

typealias ColorScheme = androidx.compose.material3.ColorScheme

/** The library's dark scheme with the given slots replaced; unspecified slots keep its defaults. */
fun darkColorScheme(
    primary: Color = Color.Unspecified,
    onPrimary: Color = Color.Unspecified,
    primaryContainer: Color = Color.Unspecified,
    onPrimaryContainer: Color = Color.Unspecified,
): ColorScheme {
    val dark = androidx.compose.material3.darkColorScheme()
    return dark.copy(
        primary = primary.takeOrElse { dark.primary },
        onPrimary = onPrimary.takeOrElse { dark.onPrimary },
        primaryContainer = primaryContainer.takeOrElse { dark.primaryContainer },
        onPrimaryContainer = onPrimaryContainer.takeOrElse { dark.onPrimaryContainer },
    )
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) =
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
) = androidx.compose.material3.Text(
    text = text, modifier = modifier, color = color, fontSize = fontSize,
    overflow = overflow, maxLines = maxLines,
)

/**
 * This stub forwards to the touch-style material3 Button, so it has none of the focus scaling and
 * glow that the tv-material Button applies.
 */
@Composable
fun Button(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) =
    androidx.compose.material3.Button(onClick = onClick, modifier = modifier, content = content)

/**
 * Likewise, this Card lacks the focus scale and glow of the tv-material Card.
 */
@Composable
fun Card(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    androidx.compose.material3.Card(onClick = onClick, modifier = modifier, content = content)
