package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlin.math.max
import pl.veldatro.przystanek.engine.RideEngine
import pl.veldatro.przystanek.engine.Texts

class RouteRideItemRow(
    private val items: List<RideEngine.Item>,
    private val ctx: Context,
    private val onOpen: (RideEngine.Item) -> Unit,
    private val st: State<RouteScreen>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Suppress("FunctionName")
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        // A negative distance is clamped to zero before formatting.
        val dist = Texts.distance(max(0.0, it.distance), st.value.imperial)
        StopRow(
            ctx, it.poi,
            it.relBearing?.let { d -> Texts.arrow(d) } ?: "",
            dist, it.arrival, false, false,
            onClick = remember(onOpen, it) { { onOpen(it) } },
        )
    }
}
