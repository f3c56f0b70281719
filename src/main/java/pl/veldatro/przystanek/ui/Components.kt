/*
 * Shared Compose building blocks for every screen: shapes, icon sizes and small components that
 * take colours from LocalTokens and text styles from Type at composition. Larger pieces are built
 * from smaller ones: EmptyState is a Card holding an LcIcon tile, texts and a PillButton, and
 * CategoryTile draws an LcIcon from Icons.of. PillButton places an LcIcon before its label.
 * Default colour parameters are read from the current tokens, so a theme change reaches callers
 * that pass no colour.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Category

// ── shared components ──────────────────────────────────────────────────────

val CardShape = RoundedCornerShape(16.dp)
val TileShape = RoundedCornerShape(10.dp)
/**
 * percent = 50 rounds each end by half the height, so the pill keeps round ends at any size.
 */
val pill = RoundedCornerShape(percent = 50)

/**
 * iconSm is used inside buttons, iconMd is LcIcon's default, and iconLg heads empty states.
 */
val iconSm = 18.dp
val iconMd = 22.dp
val iconLg = 30.dp

/** A drawable icon tinted with one colour. */
@Composable
fun LcIcon(icon: Int, tint: Color, size: Dp = iconMd) {
    // The null content description leaves the icon unannounced by accessibility services, so any
    // meaning must come from nearby text.
    Icon(painterResource(icon), null, Modifier.size(size), tint = tint)
}

/** Small upper-case label above a title. */
@Composable
fun Eyebrow(text: String) {
    Text(text.uppercase(), color = LocalTokens.current.accentText, style = Type.eyebrow)
}

/** Two-line page title; the second line in the accent colour. */
@Composable
fun Display(a: String, b: String) {
    val tk = LocalTokens.current
    Column {
        // An empty first line is left out entirely, while the accent line b always shows.
        if (a.isNotEmpty()) Text(a, color = tk.text, style = Type.display)
        Text(b, color = tk.accentText, style = Type.display)
    }
}

@Composable
fun SectionHeader(text: String) {
    // Uses the muted colour, unlike Eyebrow, and its top and bottom padding spaces sections apart
    // in a list.
    Text(text.uppercase(), color = LocalTokens.current.textMuted, style = Type.eyebrow,
        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp))
}

@Composable
fun MetaText(text: String, color: Color = LocalTokens.current.textMuted, modifier: Modifier = Modifier, maxLines: Int = 1) {
    // One line by default; longer text is cut with an ellipsis rather than wrapped, unless a
    // caller raises maxLines.
    Text(text, modifier, color = color, style = Type.meta, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

@Composable
fun Card(
    modifier: Modifier = Modifier,
    containerColor: Color = LocalTokens.current.surface,
    contentColor: Color = LocalTokens.current.text,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The order matters here. Clip comes before background so the fill stays inside the rounded
    // corners, and the border is drawn on the same shape. Padding comes last so content sits 16 dp
    // inside the border.
    Column(modifier.clip(CardShape).background(containerColor).border(1.dp, LocalTokens.current.line, CardShape).padding(16.dp)) {
        // Children that read LocalContentColor, such as Text and Icon without an explicit colour,
        // pick up contentColor.
        CompositionLocalProvider(LocalContentColor provides contentColor) { content() }
    }
}

/** A figure over its label, sharing the row's width with its neighbours; [warn] colours it. */
@Composable
fun RowScope.Stat(value: String, label: String, warn: Boolean = false) {
    val tk = LocalTokens.current
    // weight(1f) splits the row evenly among Stats, so three in a row each get a third.
    Column(Modifier.weight(1f)) {
        Text(value, color = if (warn) tk.danger else tk.text, style = Type.figure, maxLines = 1)
        Spacer(Modifier.height(2.dp))
        // The label may wrap to two lines, while the figure stays on one.
        Text(label.uppercase(), color = tk.textMuted, style = Type.eyebrow, maxLines = 2)
    }
}

/** Rounded button; [primary] fills it with the accent, otherwise it is outlined. */
@Composable
fun PillButton(
    label: String,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    iconRes: Int? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val tk = LocalTokens.current
    val fg = if (primary) tk.onAccent else tk.text
    // clickable comes before alpha and padding, so the whole pill, padding included, takes
    // touches. A disabled button is dimmed to 40% but keeps its size, and the 48 dp minimum height
    // sets the touch target.
    Row(
        modifier.heightIn(min = 48.dp).clip(pill).background(if (primary) tk.accent else tk.surface)
            .border(1.5.dp, if (primary) tk.accent else tk.line, pill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f).padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes the same colour as the label.
        if (iconRes != null) { LcIcon(iconRes, fg, iconSm); Spacer(Modifier.width(8.dp)) }
        Text(label.uppercase(), color = fg, style = Type.button, maxLines = 1)
    }
}

/** The same button called with `text` and `icon`. */
@Composable
fun PillButton(text: String, modifier: Modifier = Modifier, icon: Int, enabled: Boolean = true, onClick: () -> Unit) =
    PillButton(text, modifier, true, icon, enabled, onClick)

/** Segmented choice between a few values. */
@Composable
fun <T> PillGroup(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit, modifier: Modifier = Modifier) {
    val tk = LocalTokens.current
    // The 4 dp inner padding leaves a rim of the surface colour around the highlighted segment.
    Row(modifier.fillMaxWidth().clip(pill).background(tk.surface).border(1.dp, tk.line, pill).padding(4.dp)) {
        options.forEach { (value, label) ->
            val sel = value == selected
            Box(
                Modifier.weight(1f).clip(pill).background(if (sel) tk.accent else tk.surface)
                    .selectable(sel, role = Role.RadioButton) { onSelect(value) }.padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text(label, color = if (sel) tk.onAccent else tk.textBody, style = Type.meta, maxLines = 1) }
        }
    }
}

/** Category icon on a rounded tile; a partner place gets the accent tile. */
@Composable
fun CategoryTile(category: Category, partner: Boolean, size: Dp) {
    val tk = LocalTokens.current
    Box(Modifier.size(size).clip(TileShape).background(if (partner) tk.accent else tk.accentTint),
        contentAlignment = Alignment.Center) {
        // The icon is 60% of the tile, so a 32 dp tile holds a 19.2 dp icon.
        LcIcon(Icons.of(category), if (partner) tk.onAccent else tk.accentText, size * 0.6f)
    }
}

/** Label with a switch; the whole row toggles. */
@Composable
fun ToggleRow(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    val tk = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).toggleable(checked, role = Role.Switch, onValueChange = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = tk.text, style = Type.body)
        Switch(checked, null, colors = SwitchDefaults.colors(checkedTrackColor = tk.accent, checkedThumbColor = tk.onAccent,
            uncheckedTrackColor = tk.line, uncheckedThumbColor = tk.textMuted, uncheckedBorderColor = tk.line))
    }
}

/** Label and value with − and + buttons moving [value] by [step] within [min]..[max]. */
@Composable
fun Stepper(label: String, valueText: String, value: Int, min: Int, max: Int, step: Int, onChange: (Int) -> Unit) {
    val tk = LocalTokens.current
    Row(Modifier.fillMaxWidth().heightIn(min = 56.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = tk.text, style = Type.body)
            Text(valueText, color = tk.accentText, style = Type.meta)
        }
        // Each button is enabled only while its move stays inside the range: − only above min, +
        // only below max.
        listOf("−" to (value > min), "+" to (value < max)).forEach { (sign, on) ->
            Box(
                Modifier.padding(start = 8.dp).size(44.dp).clip(pill).background(tk.surface).border(1.5.dp, tk.line, pill)
                    .clickable(enabled = on, role = Role.Button) {
                        // The sign string picks the direction, and the result is clamped. For
                        // example, value 235 with step 15 and max 240 gives minOf(240, 250) = 240.
                        onChange(if (sign == "+") minOf(max, value + step) else maxOf(min, value - step))
                    }.alpha(if (on) 1f else 0.4f),
                contentAlignment = Alignment.Center,
            ) { Text(sign, color = tk.text, style = Type.title) }
        }
    }
}

@Composable
fun EmptyState(icon: Int, title: String, body: String, cta: String? = null, onCta: (() -> Unit)? = null) {
    val tk = LocalTokens.current
    // Fills the width with 12 dp above it, inside a Card that has its own border and padding.
    Card(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // The tile wraps the 30 dp icon with 12 dp of padding on each side.
            Box(
                Modifier.clip(TileShape).background(tk.accentTint).padding(12.dp),
                contentAlignment = Alignment.TopStart,
            ) { LcIcon(icon, tint = tk.accentText, size = iconLg) }
            Spacer(Modifier.height(12.dp))
            Text(title, color = tk.text, style = Type.title)
            // A blank body also drops its spacer.
            if (body.isNotBlank()) {
                Spacer(Modifier.height(6.dp)); Text(body, color = tk.textBody, style = Type.body)
            }
            // A button appears only when both a label and a handler are given. Callers passing
            // null and {} get none. The button icon is always the download icon.
            if (cta != null && onCta != null) {
                Spacer(Modifier.height(16.dp))
                PillButton(cta, icon = R.drawable.lc_download, onClick = onCta, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}
