package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.R

/** Illustration + title + body + CTA for the empty list. */
internal class EmptyStateItem(
    private val onMaps: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
        @Composable
        override fun invoke(p1: LazyItemScope) {
        // The icon and the three strings are passed by position, so their order matters. The call
        // to action runs onMaps.
        EmptyState(
            R.drawable.lc_map,
            stringResource(R.string.empty_title),
            stringResource(R.string.empty_body),
            stringResource(R.string.empty_cta),
            onMaps
        )
    }
}
