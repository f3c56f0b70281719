package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import pl.veldatro.przystanek.core.PlanRow

/**
 * Stop rows show their position along the whole route: distance already ridden plus row.ahead,
 * e.g. 10000 − 4000 + 1500 = 7500.
 */
class RouteItemRow(
    private val items: List<PlanRow>,
    private val ctx: Context,
    private val onOpen: (PlanRow) -> Unit,
    private val st: State<RouteScreen>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Suppress("FunctionName")
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        when (row) {
            is PlanRow.Stop -> StopRow(
                ctx, row.rp.poi,
                kmLabel(st.value.routeLengthM - st.value.routeRemainingM + row.ahead),
                "km",
                row.arrival, row.suggestedBreak, accent = true,
                onClick = remember(onOpen, row) { { onOpen(row) } },
            )
            is PlanRow.Gap -> GapRow(ctx, row, st.value.routeLengthM - st.value.routeRemainingM, st.value.imperial)
        }
    }
}
