/*
 * Supplies the full-width "update all" button as a lazy list item. The button is enabled only
 * while progress reports nothing running. A click launches a coroutine in scope that calls the
 * downloader's updateAll and gives it a function that names a region for the locale.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.data.Downloader

internal class UpdateAllButton(
    private val progress: State<Downloader.Progress>,
    private val scope: CoroutineScope,
    private val app: App,
    private val locale: Locale,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Reading progress.value here subscribes the item to progress changes, so the button turns
        // back on once running becomes false.
        PillButton(
            text = stringResource(R.string.update_all),
            modifier = Modifier.fillMaxWidth(),
            icon = R.drawable.lc_refresh_cw,
            enabled = !progress.value.running,
            onClick = {
                scope.launch {
                    // The name is computed inside a lambda, so updateAll builds a label for each
                    // region it calls the lambda with.
                    app.downloader.updateAll { region -> regionName(locale, region) }
                }
            },
        )
    }
}
