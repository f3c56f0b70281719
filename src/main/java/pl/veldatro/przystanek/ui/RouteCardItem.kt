package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.PlanRow
import pl.veldatro.przystanek.engine.RideEngine
import pl.veldatro.przystanek.engine.Texts

/**
 * Route stats card (remaining distance / stops / biggest gap) after a
 * leading spacer.
 */
internal class RouteCardItem(
    private val stDelegate: State<RideEngine.State>,
) : @Composable LazyItemScope.() -> Unit {
        @Composable
        override fun invoke(p1: LazyItemScope) {
        val plan = stDelegate.value.plan
        val gaps = plan.filterIsInstance<PlanRow.Gap>()
        // Counts only stop rows; gap rows are counted separately through the filtered list above.
        val stops = plan.count { it is PlanRow.Stop }
        Spacer(Modifier.height(16.dp))
        Card(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Remaining distance and the gap length both follow the imperial flag, so the
                // units always agree.
                Stat(
                    Texts.distance(stDelegate.value.routeRemainingM, stDelegate.value.imperial),
                    stringResource(R.string.stat_remaining),
                )
                Stat(stops.toString(), stringResource(R.string.stat_stops))
                // With no gaps, maxOfOrNull returns null, so the stat shows a dash without
                // warning. Any gap at all, however short, turns warn on.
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
