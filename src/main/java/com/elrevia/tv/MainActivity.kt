/*
 * Hosts the TV app's Compose UI and defines its two top-level screens. The activity sets
 * ElreviaTvApp as its content, which applies the app colour scheme and then draws AppContent.
 * ModePicker asks how the screen is used and reports Mode.HOME or Mode.SHOP through its callback.
 * HomeScreen stacks its sections in one scrolling column and hands onChangeMode to the actions at
 * its end. Both screens move D-pad focus to their first control when first shown.
 */
package com.elrevia.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.elrevia.tv.vod.MoviesRow

/**
 * Shared outer spacing: padding around the picker, vertical padding of the home list, and the
 * value given to MoviesRow.
 */
val EDGE: Dp = 48.dp

internal val HOME_TILES: List<Tile> = listOf(
    Tile("Businesses", "Browse and order", true),
)

/** The leanback launcher activity: the whole app is [ElreviaTvApp]. */
class MainActivity : ComponentActivity() {
    // setContent is called after super.onCreate, so the Compose tree is attached once the activity
    // is set up.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ElreviaTvApp() }
    }
}

@Composable
fun ElreviaTvApp() {
    MaterialTheme(colorScheme = elreviaTvColors()) {
        AppContent()
    }
}

// Start screen that lets the user pick how this screen is used.
@Composable
fun ModePicker(onModeSelected: (Mode) -> Unit) {
    // Focus the first button once the picker is shown.
    val firstButton = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the picker enters composition, not on recomposition, so
    // focus is not pulled back after the user moves it.
    LaunchedEffect(Unit) { firstButton.requestFocus() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(EDGE),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = "Elrevia",
            color = Color.White,
            fontSize = 56.sp,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "How is this screen being used?",
            color = Color(0xFFB9B6C7),
            fontSize = 22.sp,
        )
        Spacer(Modifier.height(40.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(20.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only this button carries firstButton, so the D-pad starts on Home rather than Shop.
            Button(onClick = { onModeSelected(Mode.HOME) }, modifier = Modifier.focusRequester(firstButton)) {
                HomeButtonLabel()
            }
            Button(onClick = { onModeSelected(Mode.SHOP) }) {
                ShopButtonLabel()
            }
        }
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Shop screen runs digital signage and needs the licence add-on.",
            color = Color(0xFF7E7B8C),
            fontSize = 15.sp,
        )
    }
}

@Composable
fun HomeScreen(onChangeMode: () -> Unit) {
    // LocalContext can only be read during composition, so it is captured here and passed down to
    // HomeTiles.
    val ctx = LocalContext.current
    // Focus the first card once the home screen is shown.
    val businessesFocus = remember { FocusRequester() }
    // HomeTiles must attach businessesFocus to a composable, because requestFocus on an unattached
    // FocusRequester fails.
    LaunchedEffect(Unit) { businessesFocus.requestFocus() }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = EDGE),
        verticalArrangement = Arrangement.spacedBy(36.dp),
    ) {
        item { HomeHeader() }
        item { HomeTiles(ctx, businessesFocus) }
        item { HomeDivider() }
        item { MoviesRow(EDGE) }
        // Passed as the content lambda itself, so MusicRowItem must be a composable LazyItemScope
        // lambda; PhotosRowItem is used the same way.
        item(content = MusicRowItem)
        item(content = PhotosRowItem)
        item { HomePromo() }
        item { HomeFooter() }
        // The mode-change action is the last item, so the user reaches it only after scrolling
        // past every other section.
        item { HomeActions(onChangeMode) }
    }
}
