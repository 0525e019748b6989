package com.elrevia.tv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Card
import androidx.tv.material3.Text
import com.elrevia.tv.signage.ShopScreen

/** How this screen is used. */
enum class Mode { HOME, SHOP }

/** A home tile; a [comingSoon] tile is not available yet and only says so when clicked. */
data class Tile(val title: String, val subtitle: String, val comingSoon: Boolean)

/** The mode picker until a mode is chosen; each mode's screen leads back to it. */
@Composable
fun AppContent() {
    var mode by rememberSaveable { mutableStateOf<Mode?>(null) }
    when (mode) {
        null -> ModePicker(onModeSelected = { mode = it })
        Mode.HOME -> HomeScreen(onChangeMode = { mode = null })
        Mode.SHOP -> ShopScreen(onSwitchMode = { mode = null })
    }
}

@Composable
fun HomeButtonLabel() {
    Column {
        Text("Home", fontSize = 20.sp)
        Text("Movies, music and photos", fontSize = 13.sp)
    }
}

@Composable
fun ShopButtonLabel() {
    Column {
        Text("Shop screen", fontSize = 20.sp)
        Text("Digital signage for a shop", fontSize = 13.sp)
    }
}

@Composable
fun HomeTiles(ctx: Context, focusRequester: FocusRequester) {
    Row(
        modifier = Modifier.padding(horizontal = EDGE),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        HOME_TILES.forEachIndexed { i, tile ->
            Card(
                onClick = {
                    if (tile.comingSoon) {
                        Toast.makeText(ctx, "${tile.title}: coming soon", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.size(300.dp, 150.dp)
                    .let { if (i == 0) it.focusRequester(focusRequester) else it },
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text(tile.title, color = Color.White, fontSize = 24.sp)
                    Text(tile.subtitle, color = Color(0xFFB9B6C7), fontSize = 15.sp)
                }
            }
        }
    }
}

@Composable
fun HomeHeader() {
    Column(Modifier.padding(horizontal = EDGE)) {
        Text("Elrevia", color = Color.White, fontSize = 44.sp)
        Text("Home", color = Color(0xFFB9B6C7), fontSize = 18.sp)
    }
}

@Composable
fun HomeDivider() {
    Box(
        Modifier.padding(horizontal = EDGE).fillMaxWidth().height(1.dp)
            .background(Color(0x33FFFFFF)),
    )
}

@Composable
fun HomePromo() {
    Text(
        "Running a shop? Change mode to Shop screen to show your timeline on this TV.",
        color = Color(0xFFB9B6C7),
        fontSize = 16.sp,
        modifier = Modifier.padding(horizontal = EDGE),
    )
}

@Composable
fun HomeFooter() {
    Text(
        "Elrevia TV ${BuildConfig.VERSION_NAME}",
        color = Color(0xFF7E7B8C),
        fontSize = 14.sp,
        modifier = Modifier.padding(horizontal = EDGE),
    )
}

@Composable
fun HomeActions(onChangeMode: () -> Unit) {
    Button(onClick = onChangeMode, modifier = Modifier.padding(horizontal = EDGE), content = ChangeModeLabel)
}
