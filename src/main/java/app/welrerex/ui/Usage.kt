package app.welrerex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import app.welrerex.draft.ClockPick
import app.welrerex.draft.VoicePick
import kotlinx.coroutines.flow.Flow

// Where the app's taps leave this module, by injection. Default no-op: a
// callsite with no injected sink does nothing.
val LocalUsage = staticCompositionLocalOf<UsageSink> { UsageSink { _, _, _, _ -> } }

val LocalTapBlock = staticCompositionLocalOf<TapBlock?> { null }

// When true, a tap block is lifted and clicks reach their own handlers.
val LocalTapFree = staticCompositionLocalOf { false }

val LocalOtherSay = staticCompositionLocalOf<OtherSay?> { null }

// Null when nothing collects voice targets; VoiceTarget then registers nothing.
val LocalVoicePicks = staticCompositionLocalOf<VoicePicks?> { null }

// Null without a holder.
val LocalWorkSaid = staticCompositionLocalOf<Flow<Triple<ClockPick, ClockPick, ClockPick>>?> { null }

// Tells which way to scroll: true for down. Null without a holder.
val LocalScrollSaid = staticCompositionLocalOf<Flow<Boolean>?> { null }

fun UsageSink.tap(name: String, value: String? = null) = log("tap", name, "tap", value)

// Under a tap block, clicks go to the block instead of onClick, unless LocalTapFree lifts it.
@Composable
fun guardTap(onClick: () -> Unit): () -> Unit {
    val block = LocalTapBlock.current
    return if (block != null && !LocalTapFree.current) {
        // Keyed on the block so the same lambda comes back on each recomposition until the block
        // changes. A plain tap carries no kind, name or value.
        remember(block) { { block.hit(null, null, null) } }
    } else {
        onClick
    }
}

// Presses on the returned source go to the other-say ask when there is something to say,
// otherwise to the tap block. Without a tap block, presses are not watched.
@Composable
fun blockPress(
    kind: String?,
    name: String?,
    value: String?,
    say: ((String) -> Unit)? = null,
): MutableInteractionSource {
    val block = LocalTapBlock.current
    val other = LocalOtherSay.current
    val src = remember { MutableInteractionSource() }
    // The collector runs for as long as the effect lives, so it reads the latest say, kind, name
    // and value through these states instead of restarting on each new lambda or value.
    val sayNow = rememberUpdatedState(say)
    val pressNow = rememberUpdatedState(Triple(kind, name, value))
    LaunchedEffect(src, block, other) {
        if (block != null) {
            src.interactions.collect {
                if (it is PressInteraction.Press) {
                    val s = sayNow.value
                    val (kind, name, value) = pressNow.value
                    // All four must be present for the other-say ask; any null sends the press to
                    // the block.
                    if (other != null && s != null && name != null && value != null) {
                        other.ask(name, value, s)
                    } else {
                        block.hit(kind, name, value)
                    }
                }
            }
        }
    }
    return src
}

// Registers this label with the voice picks while composed; picking it runs the latest onClick.
@Composable
fun VoiceTarget(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val picks = LocalVoicePicks.current ?: return
    // A per-call identity, so two targets with the same label stay separate entries and removal
    // drops only this one.
    val id = remember { Any() }
    val act = rememberUpdatedState(onClick)
    // A change of label or enabled disposes the old entry before putting the new one.
    DisposableEffect(label, enabled) {
        picks.put(id, label, enabled) { act.value() }
        onDispose { picks.remove(id) }
    }
}

// A scroll state that animates to the spot VoicePick chooses each time LocalScrollSaid tells a direction.
@Composable
fun rememberSaidScroll(): ScrollState {
    val st = rememberScrollState()
    val said = LocalScrollSaid.current
    if (said != null) LaunchedEffect(said, st) {
        // Collection is sequential, so the next direction is taken only after the current
        // animation ends.
        said.collect { down ->
            st.animateScrollTo(VoicePick.scrollTo(st.value, st.maxValue, st.viewportSize, down))
        }
    }
    return st
}
