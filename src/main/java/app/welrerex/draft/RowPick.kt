package app.welrerex.draft

import kotlinx.serialization.Serializable

/**
 * 行ごとの選択状態: 選んだ値、その他の入力、任意の時刻、音声フラグ。
 */
@Serializable
data class RowPick(
    val value: String,
    val other: String = "",
    val hour: Int? = null,
    val voice: Boolean = false,
)
