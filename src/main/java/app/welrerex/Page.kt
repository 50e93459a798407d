package app.welrerex

import app.welrerex.data.MemoEntity

/**
 * 画面の種類。[List]（一覧）、[Edit]（追加 `null` / 編集 メモ）、[Settings]（設定）。
 */
internal sealed interface Page {
  /**
   * Sealed, so a when over Page must cover List, Edit and Settings.
   */
  data object List : Page
  /** memo == null なら新規入力 */
  data class Edit(val memo: MemoEntity?) : Page
  /** 設定画面 */
  data object Settings : Page
}
