package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.R

/** Index missing — an empty state with a refresh icon, showing the index error if there is one. */
internal class MapsScreenIndexMissing(
    private val indexError: MutableState<String?>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // When indexError is null the empty state still shows, with a blank body, because orEmpty
        // turns null into an empty string.
        EmptyState(
            icon = R.drawable.lc_refresh_cw,
            title = stringResource(R.string.index_missing),
            body = indexError.value.orEmpty(),
        )
    }
}
