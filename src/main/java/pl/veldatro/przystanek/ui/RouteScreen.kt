package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.max
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Arrival
import pl.veldatro.przystanek.core.PlanRow
import pl.veldatro.przystanek.core.Poi
import pl.veldatro.przystanek.engine.Texts

@Composable
fun RouteScreen(app: App, onOpen: (Selected) -> Unit, onAdd: () -> Unit, onMaps: () -> Unit) {
    val state by app.engine.state.collectAsState()
    val tk = LocalTokens.current
    val ctx = LocalContext.current
    // Route layout needs route mode plus either a non-empty plan or state.onRoute, so route mode
    // alone with an empty plan still shows the free list.
    val onRoute = state.routeMode && state.plan.isNotEmpty() || (state.routeMode && state.onRoute)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 32.dp),
    ) {
        // header + toggle
        item {
            val tk = LocalTokens.current
            Text(stringResource(R.string.route_title), color = tk.text, style = Type.display)
            val sub = if (onRoute) stringResource(R.string.route_header_safe)
                      else stringResource(R.string.route_header_free)
            Text(sub, color = tk.textBody, style = Type.body, modifier = Modifier.padding(top = 2.dp))
            PillGroup(
                options = listOf(
                    false to stringResource(R.string.mode_free),
                    true to stringResource(R.string.mode_route),
                ),
                selected = state.routeMode,
                onSelect = { (ctx.applicationContext as App).engine.setRouteMode(it) },
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        if (onRoute) {
            item { RouteStatus(state) }
        }
        item { AddStopRow(onAdd) }

        // Missing map data takes priority over both the route plan and the GPS-fix states.
        if (state.noData) {
            item {
                EmptyState(R.drawable.lc_download, stringResource(R.string.empty_no_data_title),
                    stringResource(R.string.empty_no_data_body),
                    stringResource(R.string.maps_download), onMaps)
            }
        } else if (onRoute) {
            // Happens when state.onRoute holds but the plan is empty. The add-stop row above stays
            // available.
            if (state.plan.isEmpty()) {
                item {
                    Text(stringResource(R.string.empty_gas), color = LocalTokens.current.textBody, style = Type.body,
                        modifier = Modifier.padding(vertical = 12.dp))
                }
            }
            // Keys must be unique in the list. The "s"/"g" prefixes keep stop and gap keys apart.
            // Adding the whole metres along the route lets the same place appear twice at
            // different positions. Any row that is not a Stop is cast to Gap.
            items(state.plan, key = { if (it is PlanRow.Stop) "s" + it.rp.poi.id + it.rp.along.toInt()
                                      else "g" + (it as PlanRow.Gap).ahead.toInt() }) { row ->
                when (row) {
                    is PlanRow.Stop -> {
                        val left = kmLabel(row.rp.along)
                        // On the route, the left figure is the distance along the route, the
                        // accent marks the break point, and the time is absolute.
                        StopRow(ctx, row.rp.poi, left, stringResource(R.string.km),
                            row.rp.arrival, row.rp.breakPoint, true) { onOpen(Selected(row.rp.poi)) }
                    }
                    is PlanRow.Gap -> GapRow(ctx, row, state.upToM.toDouble(), state.approximate)
                }
            }
        } else if (!state.hasFix) {
            item {
                EmptyState(R.drawable.lc_map_pin, stringResource(R.string.empty_no_fix_title),
                    stringResource(R.string.empty_no_fix_body), null) {}
            }
        } else {
            // Keeps places with distance above -50, so ones only just passed stay visible. The
            // list is capped at 60 rows.
            val list = state.upcoming.filter { it.distance > -50 }.take(60)
            if (list.isEmpty()) item {
                EmptyState(R.drawable.lc_search, stringResource(R.string.empty_no_upcoming),
                    stringResource(R.string.empty_no_upcoming_body), null) {}
            }
            // In free mode the row shows the distance away, with no highlight and relative time.
            items(list, key = { it.poi.id }) { a ->
                StopRow(ctx, a.poi, Texts.distance(a.distance, state.approximate),
                    stringResource(R.string.km_away), a, false, false) { onOpen(Selected(a.poi)) }
            }
        }
    }
}

// Kilometres with one decimal below 10 km, whole kilometres above.
private fun kmLabel(m: Double): String =
    if (m < 10_000) {
        // Negative metres are clamped to 0 only in this branch. Texts.locale sets the decimal
        // separator. 2 340 m gives "2.3".
        String.format(Texts.locale, "%.1f", max(0.0, m) / 1000)
    } else { (m / 1000).toInt().toString() }

@Composable
private fun StopRow(ctx: Context, poi: Poi, leftNumber: String, leftUnit: String,
                    arrival: Arrival, highlighted: Boolean, absolute: Boolean,
                    onClick: () -> Unit) {
    val tk = LocalTokens.current
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp)
            .clickable(role = Role.Button, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.width(44.dp), horizontalAlignment = Alignment.End) {
            // One line without wrapping keeps the number inside the 44 dp column.
            Text(leftNumber, color = tk.text, style = Type.figure.copy(fontSize = Type.meta.fontSize * 1.2f),
                maxLines = 1, softWrap = false)
            Text(leftUnit, color = tk.textMuted, style = Type.meta, maxLines = 1, softWrap = false)
        }
        Box(
            Modifier.padding(horizontal = 7.dp).width(2.dp).height(72.dp)
                .background(if (highlighted) tk.accent else tk.line),
        )
        CategoryTile(poi.category, poi.isVeldaTro, size = 36.dp)
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (highlighted) {
                Text(stringResource(R.string.break_chip).uppercase(), color = tk.accentText,
                    style = Type.eyebrow)
            }
            Text(Texts.name(ctx, poi), color = tk.text, style = Type.title,
                overflow = TextOverflow.Ellipsis, maxLines = 2)
            val hours = Texts.arrivalText(ctx, arrival, absolute)
            val hoursColor = when (arrival.status) {
                Arrival.Status.OPEN -> tk.ok
                Arrival.Status.CLOSING_SOON -> tk.accentText
                Arrival.Status.CLOSED -> tk.danger
                Arrival.Status.UNKNOWN -> tk.textMuted
            }
            // The category label is added only when the place has a name. An empty list joins to
            // "", which hides the line.
            val category = listOfNotNull(
                if (poi.name.isNotBlank()) Texts.categoryName(ctx, poi.category) else null,
                if (poi.isVeldaTro) "★ Trzy Koła" else null,
            ).joinToString(" · ")
            if (category.isNotEmpty()) MetaText(category)
            // No opening-hours line when arrivalText returns null.
            if (hours != null) MetaText(hours, hoursColor, maxLines = 2)
        }
    }
}

@Composable
private fun GapRow(ctx: Context, gap: PlanRow.Gap, offsetM: Double, approximate: Boolean) {
    val tk = LocalTokens.current
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.width(52.dp + 22.dp))
        Row(
            modifier = Modifier.weight(1f)
                .clip(CardShape).background(tk.dangerTint).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LcIcon(R.drawable.lc_triangle_alert, tint = tk.danger, size = IconMd)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(ctx.getString(R.string.gap_row, Texts.distance(gap.lengthM, approximate)),
                    color = tk.danger, style = Type.title.copy(fontSize = Type.body.fontSize))
                val end = if (gap.untilEnd) ctx.getString(R.string.gap_until_end)
                          else kmLabel(offsetM + gap.ahead + gap.lengthM)
                MetaText(ctx.getString(R.string.km_range, kmLabel(offsetM + gap.ahead), end), tk.textBody)
            }
        }
    }
}

/**
 * A blank name falls back to the default profile name.
 */
fun profileLabel(ctx: Context, name: String): String =
    name.takeIf { it.isNotBlank() } ?: ctx.getString(R.string.profile_default_name)
