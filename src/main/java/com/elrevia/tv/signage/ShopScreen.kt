package com.elrevia.tv.signage

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.elrevia.tv.EDGE
import kotlinx.coroutines.delay

// Shop screen as a signage player. It locates its source, pairs itself, then
// keeps pulling its publication.
//   Searching -> (NoServer) -> AwaitingClaim -> Running

private const val CLAIM_POLL_MS = 3_000L
private const val RETRY_MS = 10_000L

private const val PULL_POLL_MS = 15_000L

@Composable
fun ShopScreen(onSwitchMode: () -> Unit) {
    val ctx = LocalContext.current
    val store = remember { SignageStore(ctx) }
    val cache = remember { MediaCache(ctx) }
    var state by remember { mutableStateOf<ShopState>(ShopState.Searching) }

    // What is on screen right now. Re-resolved once a second so a timeline
    // starts and stops on its own.
    var resolved by remember { mutableStateOf<SignageResolver.Resolved?>(null) }
    LaunchedEffect(Unit) {
        while (true) {
            // Runs independently of the pull loop and reads the stored publication each second, so
            // held content keeps playing while the till is unreachable.
            resolved = SignageResolver.resolve(store.readPublication())
            delay(1_000)
        }
    }

    // Focus target for the switch-mode button on the status screen.
    val exitFocus = remember { FocusRequester() }

    // Which source we talk to: the till or the online platform. Null until
    // one is chosen.
    var source by remember { mutableStateOf(store.source) }

    LaunchedEffect(source) {
        val src = source
        if (src == null) { state = ShopState.Choosing; return@LaunchedEffect }
        // Every pass re-locates, so a till whose address changed is found
        // again without a restart.
        while (true) {
            // A null locate result shows NoServer, or with a timeline held keeps it running marked
            // stale as a failed pull does, and retries after RETRY_MS (10 s); the loop never ends
            // on its own, only when source changes and the effect restarts.
            val base = src.locate(store.sourceBase, false) ?: run {
                state = if (store.publicationVersion > 0) {
                    ShopState.Running(store.publicationVersion, blockCount(store), stale = true)
                } else ShopState.NoServer
                delay(RETRY_MS)
                continue
            }
            // The found base is saved so the next pass, and the renderer, start from the last
            // working address.
            store.sourceBase = base

            if (!store.isPaired) {
                val code = store.pairingCode
                state = ShopState.AwaitingClaim(code)
                val hello = src.hello(
                    base, code, Build.MODEL ?: "Android TV",
                    "${Build.MANUFACTURER} ${Build.MODEL}"
                )
                // Anything short of a paired reply with a non-empty token counts as not yet
                // claimed, so the same code is offered again every CLAIM_POLL_MS (3 s) until staff
                // claim it.
                if (hello == null || !hello.paired || hello.token.isEmpty()) {
                    delay(CLAIM_POLL_MS); continue
                }
                // Id and token are stored only after a successful claim; from then on isPaired
                // skips this block on every pass.
                store.deviceId = hello.deviceId
                store.token = hello.token
            }

            // Pull on every pass; a failed pull keeps showing what is held.
            val since = store.publicationVersion
            // since is the version already held, so the source can answer without a new
            // publication when nothing changed.
            val pub = src.publication(base, store.deviceId, store.token, since)
            // A failed pull keeps the held version and block count on screen, marked stale, and
            // retries after RETRY_MS rather than PULL_POLL_MS.
            if (pub == null) {
                state = ShopState.Running(since, blockCount(store), stale = true)
                delay(RETRY_MS); continue
            }
            // A reply without a publication key leaves the store untouched; the screen still goes
            // to Running, not stale.
            if (pub.has("publication")) {
                // A missing version is written as 0, which keeps runningFullScreen false and shows
                // the waiting-for-a-timeline text.
                val version = pub.optInt("version", 0)
                val p = pub.getJSONObject("publication")
                store.writePublication(version, p)
                // Cache the media the publication refers to, then drop what
                // it no longer uses.
                cache.prefetch(src, base, p)
                // Prune runs after prefetch, so media still named by the new publication is
                // fetched before anything else is dropped.
                cache.prune(p)
            }
            // Reads the version back from the store so the status shows what was actually written,
            // not the reply alone.
            state = ShopState.Running(store.publicationVersion, blockCount(store), stale = false)
            delay(PULL_POLL_MS)
        }
    }

    // Running with a timeline takes over the whole screen. Back toggles the
    // status screen in its place.
    val runningFullScreen = state is ShopState.Running &&
        store.publicationVersion > 0
    var showOverlay by remember { mutableStateOf(false) }

    // Back is only intercepted in full-screen running; on other states it falls through to the
    // default handling.
    BackHandler(enabled = runningFullScreen) {
        showOverlay = !showOverlay
    }

    if (runningFullScreen && !showOverlay) {
        // source can be null here only if the store was cleared mid-run; TillSource is the
        // fallback for rendering.
        val src = source ?: TillSource
        SignageRenderer(
            resolved?.item,
            RenderContext(
                src, store.sourceBase.orEmpty(), cache,
                store.deviceId, store.token,
            ),
            modifier = Modifier.fillMaxSize(),
        )
        // Returning early skips the status Column and the focus effect below, so nothing competes
        // with the renderer for focus.
        return
    }

    // Focus the switch-mode button whenever the status screen appears.
    LaunchedEffect(showOverlay) { exitFocus.requestFocus() }

    Column(
        Modifier.fillMaxSize().padding(EDGE),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        val s = state
        when (s) {
            is ShopState.Choosing -> SourcePicker { picked -> store.chooseSource(picked); source = picked }
            is ShopState.Searching -> {
                // Searching is only the initial state; once a source is chosen the loop replaces
                // it within one pass.
                Big(if (source == PlatformSource) "Reaching Lumora…" else "Looking for your till…")
                Small(
                    if (source == PlatformSource) "This screen needs internet to pair."
                    else "Both this screen and the till must be on the same network."
                )
            }
            is ShopState.NoServer -> {
                if (source == PlatformSource) {
                    Big("Cannot reach Lumora")
                    Small("Check this screen's internet connection. Still trying — leave it on.")
                } else {
                    Big("No till found")
                    Small("Checked every address on this network. Still looking — leave this screen on.")
                }
            }
            is ShopState.AwaitingClaim -> {
                // A null source gives an empty instruction line rather than failing.
                Small(source?.pairingInstruction.orEmpty())
                Spacer(Modifier.height(16.dp))
                Text(s.code, color = Color.White, fontSize = 96.sp)
                Spacer(Modifier.height(16.dp))
                Small("This code stays the same until the screen is paired.")
            }
            is ShopState.Running -> {
                Big(
                    if (s.version != 0) "Running timeline v${s.version}"
                    else "Paired — waiting for a timeline"
                )
                Small(
                    when {
                        // Stale is checked first so a lost connection is reported even when a
                        // timeline is held.
                        s.stale -> "Can't reach the till right now. Still showing what this screen holds."
                        s.version != 0 -> "${s.blocks} block(s) held on this screen. Runs with or without internet."
                        else -> "Send this screen a timeline from the admin, then it starts on its own."
                    }
                )
            }
        }

        // Way out of shop mode, reachable by D-pad; not shown while picking
        // a source.
        if (s !is ShopState.Choosing) {
            Spacer(Modifier.height(32.dp))
            Button(onClick = onSwitchMode, modifier = Modifier.focusRequester(exitFocus)) {
                Text("Switch mode")
            }
        }
    }
}

/** Lets staff choose where this screen gets its timeline: the shop's till or
 *  the online platform. */
@Composable
private fun SourcePicker(onPick: (SignageSource) -> Unit) {
    // The first choice gets D-pad focus when the picker appears.
    val firstButton = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        firstButton.requestFocus()
    }
    Text("Shop screen", color = Color.White, fontSize = 44.sp)
    Spacer(Modifier.height(10.dp))
    Small("Where does this screen get its timeline?")
    Spacer(Modifier.height(36.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the till button gets the requester, so it is the default D-pad choice.
        Button(onClick = { onPick(TillSource) }, modifier = Modifier.focusRequester(firstButton)) {
            Text("From this shop's till")
        }
        Button(onClick = { onPick(PlatformSource) }) {
            Text("From Lumora online")
        }
    }
    Spacer(Modifier.height(28.dp))
    Small(
        "A shop till keeps this screen running with no internet at all " +
            "— it holds the timeline and serves the files over the shop's own " +
            "network, and product blocks show that shop's products.\n\n" +
            "Connecting to Lumora is for a public display with no shop behind " +
            "it: a mall, a station, a window. It needs internet to pair and to " +
            "pick up a new timeline."
    )
}

/**
 * Sums the block arrays of every timeline in the held publication; a missing publication,
 * timelines object or blocks array counts as 0. Two timelines with 3 and 2 blocks give 5.
 */
private fun blockCount(store: SignageStore): Int {
    val p = store.readPublication() ?: return 0
    val timelines = p.optJSONObject("timelines") ?: return 0
    var n = 0
    val keys = timelines.keys()
    while (keys.hasNext()) {
        n += timelines.optJSONObject(keys.next())?.optJSONArray("blocks")?.length() ?: 0
    }
    return n
}

@Composable
private fun Big(text: String) {
    Text(text, color = Color.White, fontSize = 44.sp)
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun Small(text: String) {
    Text(
        text,
        color = Color(0xFFB9B6C7),
        fontSize = 18.sp,
        modifier = Modifier.width(900.dp),
    )
}
