/*
 * Renders a download progress card for a list item. It shows a text line built from the label,
 * done and total of the current Downloader.Progress, then a full-width bar for done over total.
 * Both read the same State, so each new progress value updates the text and the bar together.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.data.Downloader

/** Download progress card — a count line and a bar. */
internal class MapsScreenProgress(
    private val t: Tokens,
    private val progress: State<Downloader.Progress>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Card(Modifier.fillMaxWidth(), containerColor = t.accentTint, contentColor = t.accent) {
            Text(
                stringResource(R.string.downloading, progress.value.label, progress.value.done, progress.value.total),
                color = t.text,
                style = Type.meta,
            )
            Spacer(Modifier.height(8.dp))
            // The fraction is passed as a lambda that the bar reads itself. A total of zero gives
            // 0 rather than a NaN or infinite fraction, and 3 done of 12 gives 0.25.
            LinearProgressIndicator(
                { if (progress.value.total == 0) 0f else progress.value.done.toFloat() / progress.value.total },
                Modifier.fillMaxWidth().height(6.dp).clip(pill),
                color = t.accent,
                trackColor = t.line,
            )
        }
    }
}
