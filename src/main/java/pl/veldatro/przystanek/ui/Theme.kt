/*
 * Holds two fixed color palettes, light and dark, and a theme composable that chooses one by its
 * dark flag. The chosen palette feeds a Material 3 color scheme through six of its fields. It is
 * also published through LocalTokens, so descendants can read tokens that Material does not carry.
 * Content then renders with Type.body, recolored to the palette's text color, as its default text
 * style.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import pl.veldatro.przystanek.R

// ── theme ──────────────────────────────────────────────────────────────────

val LightTokens = Tokens(
    false,
    Color(0xFFF5F3EE),
    Color(0xFFFFFFFF),
    Color(0xFFE8E3DA),
    Color(0xFF0D0F12),
    Color(0xFF3B4048),
    Color(0xFF5F656E),
    Color(0xFFF97316),
    Color(0xFF0D0F12),
    Color(0xFFC2410C),
    Color(0x1FF97316),
    Color(0xFFB42318),
    Color(0x14B42318),
    Color(0xFF15803D),
)

/**
 * Takes the same arguments in the same order as LightTokens, with true in the first slot where
 * light passes false; a few color slots share values with the light set.
 */
val DarkTokens = Tokens(
    true,
    Color(0xFF0D0F12),
    Color(0xFF15181E),
    Color(0xFF262A32),
    Color(0xFFFFFFFF),
    Color(0xFFC9CED6),
    Color(0xFFA7ADB6),
    Color(0xFFF97316),
    Color(0xFF0D0F12),
    Color(0xFFF97316),
    Color(0x33F97316),
    Color(0xFFF97066),
    Color(0x26F97066),
    Color(0xFF4ADE80),
)

/**
 * LightTokens is the value read outside CoffeeRadarTheme.
 */
val LocalTokens = staticCompositionLocalOf { LightTokens }

/** Apply the palette as both Material color scheme and our token layer. */
@Composable
fun CoffeeRadarTheme(dark: Boolean, content: @Composable () -> Unit) {
    val t = if (dark) DarkTokens else LightTokens
    // Both branches map tokens identically; only the base differs, so Material roles not set here
    // keep the light or dark defaults.
    val matScheme = if (dark) {
        darkColorScheme(
            primary = t.accent,
            onPrimary = t.onAccent,
            background = t.bg,
            onBackground = t.text,
            surface = t.surface,
            onSurface = t.text,
            outline = t.line,
        )
    } else {
        lightColorScheme(
            primary = t.accent,
            onPrimary = t.onAccent,
            background = t.bg,
            onBackground = t.text,
            surface = t.surface,
            onSurface = t.text,
            outline = t.line,
        )
    }
    MaterialTheme(colorScheme = matScheme) {
        // Provided inside MaterialTheme so content sees both the Material scheme and the raw
        // tokens.
        CompositionLocalProvider(LocalTokens provides t) {
            ProvideTextStyle(Type.body.copy(color = t.text), content)
        }
    }
}

/**
 * Declares four faces; only the light weight is italic, and the other three are upright.
 */
val inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_extrabold, FontWeight.ExtraBold),
    Font(R.font.inter_lightitalic, FontWeight.Light, FontStyle.Italic),
)
