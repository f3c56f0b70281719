/*
 * Serves as the per-index item lambda of a lazy list. The list passes a LazyItemScope and an
 * index, the Region at that index is taken from items, and a RegionRow is built from it using the
 * shared locale, formatter and download progress. Clicking the row runs a DownloadRegionAction
 * bound to that region.
 */
package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.data.Downloader
import pl.veldatro.przystanek.data.Region
import java.text.NumberFormat
import java.util.Locale

// Renders one region row of the maps list.
internal class MapsScreenItemContent(
    private val items: List<Region>,
    private val ctx: Context,
    private val nf: NumberFormat,
    private val here: Region?,
    private val locale: Locale,
    private val progress: State<Downloader.Progress>,
    private val coroutineScope: CoroutineScope,
    private val app: App,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the list's item count must equal items.size.
        val region = items[index]
        // Reading progress.value here recomposes the row when progress changes; current is true
        // only when the region equals here.
        RegionRow(
            name = regionName(locale, region),
            meta = meta(ctx, nf, region),
            state = RegionState.NONE,
            current = region == here,
            running = progress.value.running,
            onClick = DownloadRegionAction(
                scope = coroutineScope,
                app = app,
                region = region,
                locale = locale,
            ),
            sub = null,
        )
    }
}
