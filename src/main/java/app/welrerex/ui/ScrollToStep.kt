package app.welrerex.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** 현재 칸까지 부드럽게 스크롤합니다. */
internal suspend fun scrollToStep(scroll: ScrollState, tops: SnapshotStateMap<Int, Int>, step: MutableIntState) = scroll.animateScrollTo(tops[step.intValue] ?: 0)
