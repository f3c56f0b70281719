/*
 * Renders the opening item of the maps list: a labelled headline, a hint line and a card of three
 * totals. The first two totals come from the stats pair: its Int is the place count and its Long
 * is handed to formatMb. The third total is the size of the downloaded list. Because stats is
 * MutableState read during composition, writing a new pair recomposes this item.
 */
package pl.veldatro.przystanek.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.data.Region

/** "Maps" intro — eyebrow, display headline, hint, and the totals card (places · on the Karoo · countries). */
internal class MapsScreenIntro(
    private val t: Tokens,
    private val format: NumberFormat,
    private val downloaded: List<Region>,
    private val stats: MutableState<Pair<Int, Long>>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Eyebrow(stringResource(R.string.maps_eyebrow))
        Spacer(Modifier.height(10.dp))
        Display(stringResource(R.string.maps_title_a), stringResource(R.string.maps_title_b))
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.maps_hint), color = t.textBody, style = Type.body)
        Spacer(Modifier.height(12.dp))
        Card(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Counts of 10,000 and up are shown in thousands, and integer division drops the
                // remainder: 12,345 becomes 12 inside the thousands string, while 9,999 is
                // formatted whole.
                val placesFmt = if (stats.value.first >= 10_000) stringResource(R.string.thousands, format.format(stats.value.first / 1000)) else format.format(stats.value.first)
                Stat(placesFmt, stringResource(R.string.stat_places))
                Stat(formatMb(format, stats.value.second), stringResource(R.string.stat_on_karoo))
                Stat("${downloaded.size}", stringResource(R.string.stat_countries))
            }
        }
    }
}
