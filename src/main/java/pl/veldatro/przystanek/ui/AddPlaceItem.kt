package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R

/**
 * The "add place" pill button, with a spacer above and below it.
 */
internal class AddPlaceItem(
    private val onAdd: () -> Unit,
) : @Composable LazyItemScope.() -> Unit {
        @Composable
        override fun invoke(p1: LazyItemScope) {
        // 12 dp above and 8 dp below keep the button apart from the neighbouring rows.
        Spacer(Modifier.height(12.dp))
        // The button runs onAdd on every press and stretches to the full row width.
        PillButton(stringResource(R.string.add_place), Modifier.fillMaxWidth(), false, R.drawable.lc_plus) { onAdd() }
        Spacer(Modifier.height(8.dp))
    }
}
