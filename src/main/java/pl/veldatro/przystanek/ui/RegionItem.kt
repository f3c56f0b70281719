/*
 * Draws one row of a lazy region list, using the region at the given index and several shared
 * states. Because the row reads mine and progress through their values, it recomposes when either
 * changes. idx decides whether the row shows as current or as needing an update, and here marks
 * the matching region. A click launches a download through DownloadRegionAction, and delete puts
 * the region into askDelete.
 */
package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import java.text.NumberFormat
import java.util.Locale
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.data.Downloader
import pl.veldatro.przystanek.data.Region
import pl.veldatro.przystanek.data.TileIndex

/**
 * The values in mine are compared with idx.generated, so each entry maps a region id to the
 * generation stamp of its downloaded data.
 */
internal class RegionItem(
    private val items: List<Region>,
    private val ctx: Context,
    private val nf: NumberFormat,
    private val idx: TileIndex?,
    private val here: Region?,
    private val locale: Locale,
    private val mine: MutableState<Map<String, String>>,
    private val progress: State<Downloader.Progress>,
    private val scope: CoroutineScope,
    private val app: App,
    private val askDelete: MutableState<Region?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // index comes from the lazy list and must lie within items, or get throws.
        val region = items[index]
        // This is null when mine has no entry for the region id. Example: mine = {"a" to "s1"}
        // with idx.generated = "s1" gives CURRENT for region "a". A region missing from mine gets
        // null, which differs from a non-null stamp and gives UPDATE.
        val downloadedGenerated = mine.value[region.id]
        // Delete only stores the region in askDelete and removes nothing itself.
        RegionRow(
            name = regionName(locale, region),
            meta = meta(ctx, nf, region),
            // A region is current when its downloaded data matches the index's generation stamp.
            state = if (downloadedGenerated == idx?.generated) RegionState.CURRENT else RegionState.UPDATE,
            current = region == here,
            running = progress.value.running,
            onClick = DownloadRegionAction(scope, app, region, locale),
            onDelete = { askDelete.value = region },
        )
    }
}
