/*
 * Renders one line of the maps list that shows the given error text inside a formatted string, in
 * the danger colour at meta size.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import pl.veldatro.przystanek.R

/** Last error line. */
internal class MapsScreenLastError(
    private val e: String,
    private val t: Tokens,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text(stringResource(R.string.last_error, e), color = t.danger, style = Type.meta)
    }
}
