/*
 * Builds the standby overlay, which paints an animated water scene behind centred text and one
 * release button, plus the sound-off bar, reading-rate picker and listening-status line shown with
 * it. The water moves through a phase lambda from rememberWaterPhase. That lambda advances only
 * when StandbySaver.moves accepts the system animator scale, and only while the lifecycle is
 * STARTED. Water reads the phase inside its draw block. underStandby lets surrounding content hide
 * itself from accessibility while the overlay is up. ListenStatusLine turns a reason string into a
 * message and shows a turn-on button only for reasons ListenStatus.canTurnOn accepts.
 */
package app.welrerex.ui

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlin.math.PI
import kotlin.math.sin

import app.welrerex.R
import app.welrerex.draft.ListenStatus
import app.welrerex.record.StandbySaver
import app.welrerex.recorder.core.ReadRule

/**
 * 스탠바이 오버레이 ("물" 장면 + 해제 버튼 한 개)
 * [nameHint] shows the second line (standby_line2) as well.
 */
@Composable
fun StandbyOverlay(
    nameHint: Boolean = false,
    phase: () -> Float = { 0f },
    top: (@Composable () -> Unit)? = null,
    onRelease: () -> Unit,
) {
    // The pointerInput key is Unit, so the StandbyTapHandler block is installed once and is not
    // restarted when the overlay recomposes with new arguments.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit, StandbyTapHandler)
            .testTag("standby"),
        contentAlignment = Alignment.Center,
    ) {
        // Water is the first child, so the column and top bar paint over it. Clearing its
        // semantics keeps screen readers on the text and button only.
        Water(phase, Modifier.fillMaxSize().clearAndSetSemantics { })
        // Vertical scrolling keeps the lines and release button reachable when large fonts or a
        // short screen make the column taller than the box.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Space.x8, vertical = Space.x6),
            verticalArrangement = Arrangement.spacedBy(Space.x4),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                keepAll(stringResource(R.string.standby_line1)),
                Modifier.fillMaxWidth().testTag("standby_line1"),
                color = Palette.onWater,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            if (nameHint) Text(
                keepAll(stringResource(R.string.standby_line2)),
                Modifier.fillMaxWidth().testTag("standby_line2"),
                color = Palette.onWater,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
            // onRelease is passed straight through as the click handler. The button keeps at least
            // Sizes.block height even when its label is short.
            Button(
                onClick = onRelease,
                Modifier.fillMaxWidth().heightIn(min = Sizes.block)
                    .testTag("standby_release"),
                shape = Radius.standbyButton,
                colors = ButtonDefaults.buttonColors(Palette.standbyButton, Palette.onStandbyButton),
            ) { Text(keepAll(stringResource(R.string.standby_release)), style = MaterialTheme.typography.headlineSmall) }
        }
        // top bar sits above the water layer too - BoxScope.align
        if (top != null) Box(
            Modifier.align(Alignment.TopCenter).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) { top() }
    }
}

/**
 * Segments per wave across the width. The loop plots WATER_POINTS + 1 points, so 48 gives 49
 * points from x = 0 to x = w inclusive.
 */
private const val WATER_POINTS = 48

@Composable
private fun Water(phase: () -> Float, modifier: Modifier) {
    // One Path is remembered and reset for each wave, so frames do not allocate new paths. This
    // only works because each drawPath finishes before the next reset.
    val path = remember { Path() }
    Canvas(modifier) {
        // The static sky band always draws; only the waves follow the phase.
        drawRect(brush = Brush.verticalGradient(listOf(Palette.waterSky, Palette.waterFar)))
        // Converts the phase into radians. A phase of 0.25 gives p ≈ 1.571 and 1.0 gives a full
        // 2π. With integer turns, phases that differ by a whole number draw identical waves.
        val p = phase() * 2f * PI.toFloat()
        val w = size.width
        val h = size.height
        // Wave i sits lower and swings further than the one before it. With h = 1000, wave 0 has
        // base 340, amplitude 12 and 1.5 cycles across the width. Wave 1 has base 540, amplitude
        // 24 and 2.0 cycles. Later waves paint over earlier ones.
        Palette.waterWaves.forEachIndexed { i, wave ->
            val turns = StandbySaver.WAVE_TURNS.getOrElse(i) { 1 }
            val base = h * (0.34f + i * 0.20f)
            val amp = h * 0.012f * (i + 1)
            val rate = 1.5f + i * 0.5f
            path.reset()
            // Starting at bottom-left and closing through bottom-right fills each wave from its
            // curve down to the bottom edge.
            path.moveTo(0f, h)
            for (step in 0..WATER_POINTS) {
                val x = w * step / WATER_POINTS
                // The sine sums a position term across the width, the time term turns * p, and i
                // as a fixed offset so waves do not line up. y stays within base ± amp.
                val y = base + amp * sin(2f * PI.toFloat() * rate * step / WATER_POINTS + turns * p + i)
                path.lineTo(x, y)
            }
            path.lineTo(w, h)
            path.close()
            drawPath(path, wave)
        }
    }
}

/**
 * Phase source for [StandbyOverlay]'s water - it only moves when [StandbySaver.moves]
 * allows it and while the lifecycle is STARTED.
 */
@Composable
fun rememberWaterPhase(animatorScale: Float = systemAnimatorScale()): () -> Float {
    // waterPhaseLoop writes this state, and the closure returned below reads it.
    val phase = remember { mutableFloatStateOf(0f) }
    // Keyed on the lifecycle owner too.
    val owner = LocalLifecycleOwner.current
    // The effect restarts when the scale or owner changes. If moves returns false, it ends at once
    // and the phase stays 0, which gives a still scene.
    LaunchedEffect(animatorScale, owner) {
        // repeatOnLifecycle cancels and relaunches the loop each time the
        // screen leaves and re-enters the STARTED state.
        if (StandbySaver.moves(animatorScale, true))
            // repeatOnLifecycle suspends here until the lifecycle is destroyed. It runs the loop
            // only during STARTED periods.
            owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                waterPhaseLoop(phase)
            }
    }
    // Returning a reader lambda defers the state read to the caller. Water calls it inside the
    // Canvas draw block, so phase ticks trigger a redraw without recomposing StandbyOverlay.
    return remember { { phase.floatValue } } // one read closure, not per recomposition
}

// Read once; falls back to 1 when the setting can't be read.
@Composable
private fun systemAnimatorScale(): Float {
    val ctx = LocalContext.current
    // remember has no key, so the scale is read once while this call stays in composition. A later
    // change to the setting is not seen until it re-enters composition. getFloat's default covers
    // an unset value, and runCatching covers a failed read.
    return remember {
        runCatching {
            Settings.Global.getFloat(
                ctx.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
            )
        }.getOrDefault(1f)
    }
}

// Hides this subtree from accessibility while standby is on.
fun Modifier.underStandby(standby: Boolean): Modifier =
    if (standby) clearAndSetSemantics { } else this

/** Warning bar shown while sound is off - [onTurnOn] turns it back on. */
@Composable
fun SoundOffNotice(onTurnOn: () -> Unit) {
    // Error-container colours mark this bar as a warning, matching the off state of
    // ListenStatusLine.
    Surface(
        Modifier.fillMaxWidth().testTag("sound_off"),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Row(
            Modifier.padding(horizontal = Space.x4, vertical = Space.x2),
            horizontalArrangement = Arrangement.spacedBy(Space.x3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take all leftover width and wrap, while the button keeps
            // its natural width at the end.
            Text(
                stringResource(R.string.sound_off),
                modifier = Modifier.weight(1f).testTag("sound_off_text"),
            )
            Button(
                onTurnOn,
                Modifier.heightIn(min = Sizes.touch).testTag("sound_on"),
            ) { Text(keepAll(stringResource(R.string.voice_off_action))) }
        }
    }
}

/** Reading-rate picker: one chip per [ReadRule.RATES] entry. */
@Composable
fun ReadRatePicker(rate: Float, onRate: (Float) -> Unit) {
    // No container wraps the title and row, so the caller's layout places them.
    Text(stringResource(R.string.read_rate), style = MaterialTheme.typography.titleMedium)
    Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(Space.x2),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection is exact float equality with rate. A rate that matches no RATES entry leaves
        // every chip unselected.
        ReadRule.RATES.forEach { r ->
            val v = r.toFloat()
            // one click lambda per rate, kept across recompositions
            val selected = v == rate
            // remember is keyed on onRate and v, so a new onRate from the caller rebuilds the
            // lambda instead of calling a stale one.
            val select = remember(onRate, v) { { onRate(v) } }
            FilterChip(
                selected = selected,
                onClick = select,
                label = { Text(v.toString()) },
                modifier = Modifier.heightIn(min = Sizes.touch)
                    .semantics { role = Role.RadioButton }
                    .testTag("read_rate_$v"),
            )
        }
    }
}

/** One line on whether listening is on for [name], and why not when it isn't. */
@Composable
fun ListenStatusLine(name: String, why: String?, soundOff: Boolean, onTurnOn: () -> Unit) {
    // A null why means listening is on. Any non-null value, known or not, takes the off branch.
    val on = why == null
    // The surface uses primary-container colours when on and error-container colours when off,
    // along with the matching content colour.
    Surface(
        Modifier.fillMaxWidth().testTag("listen_status"),
        color = if (on) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.errorContainer,
        contentColor = if (on) MaterialTheme.colorScheme.onPrimaryContainer
        else MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Column(
            Modifier.padding(horizontal = Space.x4, vertical = Space.x2),
            verticalArrangement = Arrangement.spacedBy(Space.x1h),
            horizontalAlignment = Alignment.Start,
        ) {
            if (on) {
                Text(
                    keepAll(stringResource(R.string.listen_status_on, name)),
                    Modifier.testTag("listen_status_on"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The sound-off note appears only in the on branch. When listening is off, the
                // reason line replaces it.
                if (soundOff) Text(
                    keepAll(stringResource(R.string.listen_status_sound_off)),
                    Modifier.testTag("listen_status_sound"),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // For example, "mic_denied" selects voice_off_mic_denied, which is then placed
                // inside listen_status_off. Unrecognised reasons fall back to
                // voice_off_listen_off.
                val reason = stringResource(when (why) {
                    "standby" -> R.string.listen_why_standby
                    "need_enroll" -> R.string.listen_why_enroll
                    "mic_error" -> R.string.voice_off_mic_error
                    "noti_denied" -> R.string.voice_off_noti_denied
                    "need_confirm" -> R.string.listen_why_confirm
                    "keyboard" -> R.string.listen_why_keyboard
                    "no_recognizer" -> R.string.voice_off_no_recognizer
                    "no_input" -> R.string.listen_why_no_input
                    "mic_denied" -> R.string.voice_off_mic_denied
                    else -> R.string.voice_off_listen_off // any other cause
                })
                Text(
                    keepAll(stringResource(R.string.listen_status_off, reason)),
                    Modifier.testTag("listen_status_off"),
                    style = MaterialTheme.typography.titleMedium,
                )
                // turn-on button only for the causes ListenStatus allows it
                if (ListenStatus.canTurnOn(why)) CompositionLocalProvider(LocalTapFree provides true) {
                    // This button is the only content placed under LocalTapFree = true.
                    Button(
                        onTurnOn,
                        Modifier.heightIn(min = Sizes.touch)
                            .testTag("listen_status_turn_on"),
                    ) { Text(keepAll(stringResource(R.string.listen_status_turn_on))) }
                }
            }
        }
    }
}
