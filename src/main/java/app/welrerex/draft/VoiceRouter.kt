package app.welrerex.draft

import java.time.Instant
import java.util.concurrent.atomic.AtomicReference

/**
 * Sink routing for recognized text.
 *
 * A one-shot capture sits in front of the bound route: [captureNext] owns the
 * next final that would otherwise go to the route.
 */
class VoiceRouter {
    private val slot = AtomicReference<VoiceRoute>(VoiceRoute.None)
    private val once = AtomicReference<((String?) -> Unit)?>(null)

    val current: VoiceRoute
        get() = slot.get()

    fun set(route: VoiceRoute) {
        slot.set(route)
    }

    /** Clears [route] only if it is still bound, so one screen cannot blank
     * another's route. */
    fun clear(route: VoiceRoute) {
        slot.compareAndSet(route, VoiceRoute.None)
    }

    /** Whether a one-shot capture currently owns the next utterance. */
    val capturing: Boolean
        get() = once.get() != null

    /** Replaces any pending capture; the replaced one is called with null. */
    fun captureNext(on: (String?) -> Unit) {
        // The swap happens before the old capture is told, so that capture can never receive text
        // as well.
        val prev = once.getAndSet(on)
        prev?.invoke(null)
    }

    /** Lets a one-shot go so the next utterance reaches the bound route; the
     * released capture is called with null. */
    fun endCapture() {
        val prev = once.getAndSet(null)
        prev?.invoke(null)
    }

    fun deliver(text: String, at: Instant, hint: String? = null): Delivery {
        // The capture is taken out before it runs, so it fires once, and a capture it registers
        // survives for the next utterance.
        val one = once.getAndSet(null)
        if (one != null) {
            one(text)
            // A captured utterance counts as a command, whatever the bound route is.
            return Delivery.COMMAND
        }
        val route = slot.get()
        return when (route) {
            VoiceRoute.None -> Delivery.DROPPED
            is VoiceRoute.Memo ->
                // Stop outranks command, which outranks memo; a throwing check counts as no.
                if (runCatching { route.isStop(text) }.getOrDefault(false)) {
                    Delivery.STOP
                } else if (runCatching { route.command(text) }.getOrDefault(false)) {
                    Delivery.COMMAND
                } else {
                    route.add(text, at, hint)
                    Delivery.MEMO
                }
            is VoiceWords ->
                if (runCatching { route.isStop(text) }.getOrDefault(false)) {
                    Delivery.STOP
                } else {
                    route.on(text)
                    Delivery.COMMAND
                }
            is VoiceRoute.Command -> {
                // Unlike the Memo checks, a throwing parser or item escapes from deliver.
                val command =
                    route.parser.parse(
                        text,
                        VoiceContext(route.screen, route.item()),
                    )
                route.on(command)
                // The parsed result, including Stop, always reaches [on] first.
                if (command == VoiceCommand.Stop) Delivery.STOP else Delivery.COMMAND
            }
        }
    }

    /** [deliver] behind [guard], which may drop the text instead. */
    fun deliverHeard(
        guard: ReadGuard,
        text: String,
        at: Instant,
        hint: String?,
        heardMs: Long,
        nowMs: Long,
    ): Delivery =
        if (guard.drops(text, heardMs, nowMs)) Delivery.DROPPED else deliver(text, at, hint)

    /**
     * The idle timeout for the bound route: [commandMs] for command and word
     * routes, [memoMs] otherwise.
     */
    fun idleMs(memoMs: Int, commandMs: Int): Int =
        if (slot.get() is VoiceRoute.Command || slot.get() is VoiceWords) {
            commandMs
        } else {
            memoMs
        }

    /**
     * The recognizer's biasing hints for the bound route. A throwing word table
     * means no hints, and at most 100 of its words are used.
     */
    fun hints(): List<String> =
        when (val route = slot.get()) {
            is VoiceRoute.Command -> route.parser.hints()
            is VoiceWords -> runCatching { route.hints() }.getOrDefault(emptyList()).take(100)
            else -> emptyList()
        }
}
