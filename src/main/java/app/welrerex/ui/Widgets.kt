/*
 * Supplies the shared look and helpers for the other screens: a theme that follows the system dark
 * setting, and material3 button wrappers that hand guardTap the click handler so taps go through
 * it first. It also puts word joiners between Hangul syllables so Korean wraps only at spaces, and
 * has small helpers that log usage taps.
 */
package app.welrerex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

// 앱 테마 — 시스템 설정을 따라 밝은/어두운 색을 고른다.
@Composable
fun WelrerexTheme(content: @Composable () -> Unit) =
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(), content = content)

// material3 버튼과 같되, 탭 차단(LocalTapBlock) 아래에서는 누름이 차단으로 간다(guardTap).
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    border: BorderStroke? = null,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.Button(guardTap(onClick), modifier, enabled, shape, colors, border = border, content = content)

/**
 * Exposes only onClick, modifier, enabled and content, so shape, colours and border stay at
 * material3's defaults.
 */
@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.OutlinedButton(guardTap(onClick), modifier, enabled, content = content)

/**
 * Same narrowed parameters as OutlinedButton, with the same guardTap wrapping.
 */
@Composable
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = androidx.compose.material3.TextButton(guardTap(onClick), modifier, enabled, content = content)

// 한국어 단어 안에서 줄이 바뀌지 않게(keep-all) 한글 글자 사이에 단어 잇개(U+2060)를 넣는다.
fun keepAll(s: String): String = s.replace(Regex("(?<=[가-힣])(?=[가-힣])"), "\u2060")

/**
 * The extension and the top-level keepAll(String) would compile to the same JVM signature, so this
 * one needs its own JVM name.
 */
@JvmName("keepAllOf")
fun String.keepAll(): String = keepAll(this)

fun tap(use: UsageSink, name: String, value: String? = null) = use.tap(name, value)

/**
 * record and uiEvent are aliases: both pass the name alone to this sink's tap, with no value.
 */
fun UsageSink.record(name: String) = tap(name)

fun UsageSink.uiEvent(name: String) = tap(name)

// 목록 카드의 본문 미리보기 — 줄바꿈을 펴고 앞 80자만.
fun String.truncated(): String = replace('\n', ' ').let { if (it.length > 80) it.take(80) + "…" else it }
