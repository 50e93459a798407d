package app.welrerex.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// CFB 글칸 누름 → 말할 수 있으면 받아쓰기, 아니면 막힘 기록.
// State 로 받아 늘 최신 값을 따른다.
internal class PressCollector(
    private val canSay: State<Boolean>,
    private val dictateNow: State<() -> Unit>,
    private val cfbBlock: TapBlock,
) : FlowCollector<Interaction> {
    override suspend fun emit(pr: Interaction) {
        // Only Press counts. Release and Cancel are ignored, so one press dictates or logs once,
        // not twice.
        if (pr is PressInteraction.Press) { if (canSay.value) dictateNow.value() else cfbBlock.hit("tap", "cfb_text", null) }
    }
}
