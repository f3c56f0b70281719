package pl.veldatro.przystanek.ui

import androidx.compose.ui.graphics.Color

/**
 * Color tokens of one palette; [dark] marks the dark variant.
 */
data class Tokens(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val line: Color,
    val text: Color,
    val textBody: Color,
    val textMuted: Color,
    val accent: Color,
    val onAccent: Color,
    val accentText: Color,
    val accentTint: Color,
    val danger: Color,
    val dangerTint: Color,
    val ok: Color,
)
