package app.welrerex.record

import kotlinx.serialization.Serializable

// ボタン定義ファイル（version とボタン行の一覧）。どちらも欠けていれば既定値で読む。
@Serializable
data class ButtonFile(
    val version: Int = 1,
    val buttons: List<ButtonRow> = emptyList(),
)
