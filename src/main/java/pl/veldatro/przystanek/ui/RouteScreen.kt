/*
 * Renders the ride list screen from the engine's state flow: a header with a free/route mode
 * toggle, an optional route stats card, an add-place button, and then one body chosen from the
 * current state. In route mode the rows come from the plan and mix stop rows with gap warnings. In
 * free mode they come from the upcoming nearby items. The row renderers, key lookups and click
 * actions are small function-typed classes that hold the list they index into and the collected
 * State, and they read its current value when they compose. Clicking a row turns it into a
 * Selected and passes it to onOpen.
 */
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
import androidx.compose.foundation.lazy.LazyItemScope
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
import androidx.compose.runtime.State
import pl.veldatro.przystanek.engine.RideEngine
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.remember

@Composable
fun RouteScreen(app: App, onOpen: (Selected) -> Unit, onAdd: () -> Unit, onMaps: () -> Unit) {
    // The State object itself is kept, not just its value, so each item class can read
    // stDelegate.value inside its own item when it composes.
    val stState = app.engine.state.collectAsState()
    val state by stState
    val tk = LocalTokens.current
    val ctx = LocalContext.current
    // Because && binds tighter than ||, this is true only in route mode and only when the plan has
    // rows or state.onRoute is set. With route mode on, an empty plan and onRoute false, the
    // free-mode body is shown.
    val onRoute = state.routeMode && state.plan.isNotEmpty() || (state.routeMode && state.onRoute)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 32.dp),
    ) {
        // header + toggle
        item {
            // Each item class is built and then invoked at once with the current LazyItemScope.
            RouteHeaderItem(state.routeMode, ctx, stState)(this)
            PillGroup(
                options = listOf(
                    false to stringResource(R.string.mode_free),
                    true to stringResource(R.string.mode_route),
                ),
                selected = state.routeMode,
                onSelect = { app.engine.setRouteMode(it) },
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        if (onRoute) {
            item { RouteCardItem(stState)(this) }
        }
        item { AddPlaceItem(onAdd)(this) }

        // The noData check comes first, so the empty state replaces the body in both modes.
        if (state.noData) {
            item { EmptyStateItem(onMaps)(this) }
        } else if (onRoute) {
            // This is reached when onRoute came only from state.onRoute. The items call below then
            // adds zero rows, so the placeholder is the only body content.
            if (state.plan.isEmpty()) {
                item(content = RouteScreenParts.noStops)
            }
            // Keys put a kind prefix before whole metres: a stop uses "s" plus its poi id plus the
            // integer part of along, and a gap uses "g" plus the integer part of ahead, so a gap
            // 850.9 m ahead gets "g850". The cast assumes every non-Stop row is a Gap.
            items(state.plan.size, key = ItemKeyLookup({ if (it is PlanRow.Stop) "s" + it.rp.poi.id + it.rp.along.toInt()
                                      else "g" + (it as PlanRow.Gap).ahead.toInt() }, state.plan),
                contentType = ItemContentTypeLookup(NullContentType, state.plan),
                itemContent = { i -> RouteItemRow(state.plan, ctx, { OpenStopAction(onOpen, it)() }, stState)(this, i) })
        } else if (!state.hasFix) {
            // Free mode without a GPS fix shows a waiting placeholder instead of a list.
            item(content = RouteScreenParts.waitingForGps)
        } else {
            // Keeps items less than 50 m behind (a distance of -30 stays, -80 is dropped) and then
            // the first 60 of those, in the order upcoming provides.
            val list = state.upcoming.filter { it.distance > -50 }.take(60)
            // With an empty list, items below gets a size of 0, so only this placeholder shows.
            if (list.isEmpty()) item(content = RouteScreenParts.nothingNear)
            // In free mode the row shows the direction arrow and the distance away, with no
            // highlight and relative time.
            items(list.size, key = RouteItemKey({ it.poi.id }, list), contentType = RouteItemContentType(RouteItemNullContentType(), list),
                itemContent = { i -> RouteRideItemRow(list, ctx, { OpenItemAction(onOpen, it)() }, stState)(this, i) })
        }
    }
}

// Kilometres with one decimal below 10 km, whole kilometres above.
private fun kmLabel(m: Double): String =
    if (m < 10_000) {
        // The 1000 divisor gives kilometres, formatted with Texts.locale. For example, 2340 m
        // gives "2.3" and a negative value is clamped to "0.0". In the other branch the value is
        // truncated, so 12800 m gives "12".
        String.format(Texts.locale, "%.1f", max(0.0, m) / 1000)
    } else { (m / 1000).toInt().toString() }

/**
 * Draws one tappable row of at least 72 dp: a 44 dp column with a number and a unit, a 2 dp
 * vertical line, the category tile, and a text column. When highlighted is set, the line takes the
 * accent colour and a break chip appears above the name. The absolute flag is passed to
 * Texts.arrivalText.
 */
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
            // The status picks the colour of the hours line, and the when covers all four
            // statuses.
            val hoursColor = when (arrival.status) {
                Arrival.Status.OPEN -> tk.ok
                Arrival.Status.CLOSING_SOON -> tk.accentText
                Arrival.Status.CLOSED -> tk.danger
                Arrival.Status.UNKNOWN -> tk.textMuted
            }
            // Holds the category name only for POIs with a non-blank name, and the star label only
            // for isVeldaTro. Parts that are null are dropped before joining, so an empty string
            // means neither applies.
            val category = listOfNotNull(
                if (poi.name.isNotBlank()) Texts.categoryName(ctx, poi.category) else null,
                if (poi.isVeldaTro) "★ Trzy Koła" else null,
            ).joinToString(" · ")
            if (category.isNotEmpty()) MetaText(category)
            // A null from arrivalText leaves out the hours line entirely.
            if (hours != null) MetaText(hours, hoursColor, maxLines = 2)
        }
    }
}

/**
 * Draws a warning card for a stretch without stops. offsetM is the distance already ridden, so the
 * km range starts at offset + ahead and ends at start + lengthM, unless untilEnd is set. For
 * example, an offset of 5000, ahead of 2000 and length of 8000 give a range from "7.0" to "15".
 */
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
            LcIcon(R.drawable.lc_triangle_alert, tint = tk.danger, size = iconMd)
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
 * A blank or whitespace-only name falls back to the default profile string.
 */
fun profileLabel(ctx: Context, name: String): String =
    name.takeIf { it.isNotBlank() } ?: ctx.getString(R.string.profile_default_name)

/**
 * Page header: eyebrow, big display title, and the chosen profile name.
 */
internal class RouteHeaderItem(
    private val routeMode: Boolean,
    private val ctx: Context,
    private val stDelegate: State<RideEngine.State>,
) : @Composable (LazyItemScope) -> Unit {
    // Picks the eyebrow and the two title lines from routeMode. It then shows the profile name,
    // read from the live state, under the title.
    @Composable
    override fun invoke(scope: LazyItemScope) {
        if (routeMode) {
            Eyebrow(stringResource(R.string.eyebrow_route))
            Spacer(Modifier.height(10.dp))
            val name = stDelegate.value.routeName
            // A null or blank route name uses the two generic route title strings.
            if (name.isNullOrBlank()) {
                Display(stringResource(R.string.route_title_a), stringResource(R.string.route_title_b))
            } else {
                // A named route is shown whole in the second title line.
                Display("", name)
            }
        } else {
            Eyebrow(stringResource(R.string.eyebrow_nearby))
            Spacer(Modifier.height(10.dp))
            Display(stringResource(R.string.nearby_title_a), stringResource(R.string.nearby_title_b))
        }
        Spacer(Modifier.height(4.dp))
        MetaText(profileLabel(ctx, stDelegate.value.profileName))
    }
}

/**
 * Route stats card (remaining distance / stops / biggest gap) after a
 * leading spacer.
 */
internal class RouteCardItem(
    private val stDelegate: State<RideEngine.State>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The stats are worked out from the plan on each composition: the stop rows are counted,
        // and the gap rows are kept so the longest can be found.
        val plan = stDelegate.value.plan
        val gaps = plan.filterIsInstance<PlanRow.Gap>()
        val stops = plan.count { it is PlanRow.Stop }
        Spacer(Modifier.height(16.dp))
        Card(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Stat(
                    Texts.distance(stDelegate.value.routeRemainingM, stDelegate.value.imperial),
                    stringResource(R.string.stat_remaining),
                )
                Stat(stops.toString(), stringResource(R.string.stat_stops))
                // With no gaps, maxGap is null, so the stat shows "—" and warn is false.
                val maxGap = gaps.maxOfOrNull { it.lengthM }
                Stat(
                    maxGap?.let { Texts.distance(it, stDelegate.value.imperial) } ?: "—",
                    stringResource(R.string.stat_gap),
                    warn = maxGap != null,
                )
            }
        }
    }
}

/**
 * The "add place" pill button, with a spacer above and below it.
 */
internal class AddPlaceItem(
    private val onAdd: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(12.dp))
        PillButton(stringResource(R.string.add_place), Modifier.fillMaxWidth(), false, R.drawable.lc_plus) { onAdd() }
        Spacer(Modifier.height(8.dp))
    }
}

/** Illustration + title + body + CTA for the empty list. */
internal class EmptyStateItem(
    private val onMaps: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyState(
            R.drawable.lc_map,
            stringResource(R.string.empty_title),
            stringResource(R.string.empty_body),
            stringResource(R.string.empty_cta),
            onMaps
        )
    }
}

class RouteItemRow(
    private val items: List<PlanRow>,
    private val ctx: Context,
    private val onOpen: (PlanRow) -> Unit,
    private val st: State<RideEngine.State>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // The index comes from LazyColumn and must lie within items, which is the same list whose
        // size was given to items().
        val row = items[i]
        when (row) {
            is PlanRow.Stop -> StopRow(
                ctx, row.rp.poi,
                kmLabel(st.value.routeLengthM - st.value.routeRemainingM + row.ahead),
                "km",
                row.arrival, row.suggestedBreak, absolute = true,
                onClick = remember(onOpen, row) { { onOpen(row) } },
            )
            is PlanRow.Gap -> GapRow(ctx, row, st.value.routeLengthM - st.value.routeRemainingM, st.value.imperial)
        }
    }
}

class RouteRideItemRow(
    private val items: List<RideEngine.Item>,
    private val ctx: Context,
    private val onOpen: (RideEngine.Item) -> Unit,
    private val st: State<RideEngine.State>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // In free mode the left number slot holds a direction arrow from relBearing, or an empty
        // string when relBearing is null. The unit slot holds the distance, clamped to 0 for items
        // that are behind.
        val it = items[i]
        val dist = Texts.distance(max(0.0, it.distance), st.value.imperial)
        StopRow(
            ctx, it.poi,
            it.relBearing?.let { d -> Texts.arrow(d) } ?: "",
            dist, it.arrival, false, false,
            onClick = remember(onOpen, it) { { onOpen(it) } },
        )
    }
}

class RouteItemKey(
    private val key: (RideEngine.Item) -> Any,
    private val items: List<RideEngine.Item>,
) : (Int) -> Any {
    /**
     * Maps a LazyColumn index to the key of the item at that index in the captured list.
     */
    override fun invoke(i: Int) = key(items[i])
}

class RouteItemContentType(
    private val contentType: (RideEngine.Item) -> Any?,
    private val items: List<RideEngine.Item>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}

/**
 * Ignores its argument and returns null for every item, so all free-mode rows share one content
 * type.
 */
class RouteItemNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}

/**
 * Opens the details of a nearby item.
 */
internal class OpenItemAction(
    private val onOpen: (Selected) -> Unit,
    private val item: RideEngine.Item,
) : () -> Unit {
        /**
         * Passes the raw distance, which may be negative down to -50 m because of the filter in
         * RouteScreen.
         */
        override fun invoke() {
    onOpen(Selected(item.poi, item.distance, item.arrival))
}
}

/**
 * Opens the details of a plan stop.
 */
internal class OpenStopAction(
    private val onOpen: (Selected) -> Unit,
    private val row: PlanRow,
) : () -> Unit {
        override fun invoke() {
        // Uses the stop's ahead value as the distance. The cast holds because RouteItemRow
        // attaches this action only to Stop rows.
        onOpen(Selected((row as PlanRow.Stop).rp.poi, row.ahead, row.arrival))
    }
}
