package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.engine.RideEngine

/**
 * Page header: eyebrow, big display title, and the chosen profile name.
 */
internal class RouteHeaderItem(
    private val routeMode: Boolean,
    private val ctx: Context,
    private val stDelegate: State<RideEngine.State>,
) : @Composable LazyItemScope.() -> Unit {
        @Composable
        override fun invoke(p1: LazyItemScope) {
        // Route mode titles the page from the route itself; otherwise the fixed nearby eyebrow and
        // title pair are shown.
        if (routeMode) {
            Eyebrow(stringResource(R.string.eyebrow_route))
            Spacer(Modifier.height(10.dp))
            val name = stDelegate.value.routeName
            // A null or blank routeName falls back to the two fixed title strings.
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
        // The profile line is shown in both modes, below a 4 dp gap.
        MetaText(profileLabel(ctx, stDelegate.value.profileName))
    }
}
