package app.welrerex

import androidx.compose.runtime.MutableState

import app.welrerex.ops.UpdateState

import kotlinx.coroutines.CoroutineScope

/**
 * Před procházením seznamu zašifruj legacy plaintext paměti.
 * Pak se nezávisle zeptáme na update.
 */
internal suspend fun CoroutineScope.sealLegacyAndCheckUpdate(graph: Graph, update: MutableState<UpdateState>) {
    // A failed seal is swallowed, so the update check below still runs.
    runCatching { graph.memoDao.sealLegacy() }
    update.value = graph.checkUpdate()
}
