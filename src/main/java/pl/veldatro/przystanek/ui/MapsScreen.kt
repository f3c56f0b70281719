/*
 * Renders the maps tab as one lazy list: an intro, download progress and errors, then the
 * downloaded and available regions from the server index, and finally the attribution. State
 * arrives from the downloader and the ride engine as Compose state. The index is refreshed once on
 * entry, and every dataVersion change reloads the local region map that splits the index into the
 * two lists. Deleting goes through a confirmation dialog driven by askDelete. The helpers below
 * build a region's row, name and size text.
 */
package pl.veldatro.przystanek.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.launch
import pl.veldatro.przystanek.App
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.data.Region
import pl.veldatro.przystanek.data.TileIndex

/** Maps tab: the index from the data server, downloaded and available regions, totals. */
@Composable
fun MapsScreen(app: App) {
    val t = LocalTokens.current
    val ctx = LocalContext.current
    val locale: Locale = ctx.resources.configuration.locales[0]
    // remember keyed on locale rebuilds the formatter only when the UI language changes.
    val nf = remember(locale) { NumberFormat.getInstance(locale) }
    val scope = rememberCoroutineScope()
    // Kept as a State rather than a value because the progress items and row builders receive it
    // and read it themselves.
    val progress = app.downloader.progress.collectAsState()
    val dataVersion by app.downloader.dataVersion.collectAsState()
    val ride by app.engine.state.collectAsState()
    // Holds the region ids present locally; membership alone decides which list a region joins.
    val mine = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val stats = remember { mutableStateOf(0 to 0L) }
    val indexError = remember { mutableStateOf<String?>(null) }
    val askDelete = remember { mutableStateOf<Region?>(null) }
    // Seeded with the downloader's cached index so the lists can show before the refresh returns.
    val index = remember { mutableStateOf<TileIndex?>(app.downloader.index) }

    // Runs once when the screen enters composition. On failure it keeps the previous index and
    // stores the message for the missing-index item.
    LaunchedEffect(Unit) {
        try {
            index.value = app.downloader.refreshIndex()
            indexError.value = null
        } catch (e: Exception) {
            indexError.value = e.message ?: e.toString()
        }
    }
    // Runs on first composition and again after each dataVersion change. A null downloader index
    // leaves the current one in place.
    LaunchedEffect(dataVersion) {
        loadMapsScreen(app, mine, stats)
        index.value = app.downloader.index ?: index.value
    }

    val idx = index.value
    // Every region lands in exactly one of the two lists, decided by whether its id is in mine.
    val downloaded = idx?.regions.orEmpty().filter { it.id in mine.value }
    val available = idx?.regions.orEmpty().filter { it.id !in mine.value }
    // bbox is read as [minLat, minLon, maxLat, maxLon], so [49.0, 14.0, 55.0, 24.0] contains 52.2,
    // 21.0. Without a position, or with a bbox of another size, nothing matches. Among overlapping
    // regions, the first in index order wins.
    val here = idx?.regions?.firstOrNull { r ->
        val lat = ride.lat; val lon = ride.lon
        lat != null && lon != null && r.bbox.size == 4 &&
            lat in r.bbox[0]..r.bbox[2] && lon in r.bbox[1]..r.bbox[3]
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The builders return item content, which is called at once with this item scope.
        item { MapsScreenIntro(t, nf, downloaded, stats)(this) }
        if (progress.value.running) item { MapsScreenProgress(t, progress)(this) }
        progress.value.error?.let { e -> item { MapsScreenLastError(e, t)(this) } }
        if (idx == null) {
            item { MapsScreenIndexMissing(indexError)(this) }
        } else {
            if (downloaded.isNotEmpty()) {
                item(content = MapsScreenParts.downloadedHeader)
                item { UpdateAllButton(progress, scope, app, locale)(this) }
                // Keying by region id keeps each row's state with its region when the lists
                // change; every row shares the null content type.
                items(
                    downloaded.size,
                    MapsScreenItemKey({ (it as Region).id }, downloaded),
                    MapsScreenItemContentType(NullContentType, downloaded),
                ) { i -> RegionItem(downloaded, ctx, nf, idx, here, locale, mine, progress, scope, app, askDelete)(this, i) }
            }
            if (available.isNotEmpty()) {
                item(content = MapsScreenParts.availableHeader)
                items(
                    available.size,
                    MapsScreenItemKey({ (it as Region).id }, available),
                    MapsScreenItemContentType(NullContentType, available),
                ) { i -> MapsScreenItemContent(available, ctx, nf, here, locale, progress, scope, app)(this, i) }
            }
        }
        // The attribution is always the last item, with or without an index.
        item(content = MapsScreenParts.attribution)
    }

    // The dialog shows while askDelete holds a region; dismissing it or pressing either button
    // sets askDelete back to null.
    askDelete.value?.let { region ->
        AlertDialog(
            onDismissRequest = { askDelete.value = null },
            title = { Text(stringResource(R.string.delete_region_q), color = t.text) },
            text = MapsScreenParts.deleteRegionText,
            confirmButton = {
                TextButton({
                    askDelete.value = null
                    // The deletion runs in the screen's coroutine scope, so it is cancelled if the
                    // screen leaves composition.
                    scope.launch { deleteSelectedRegion(app, region, locale) }
                }) { Text(stringResource(R.string.delete), color = t.danger) }
            },
            dismissButton = {
                TextButton({ askDelete.value = null }) { Text(stringResource(R.string.cancel), color = t.text) }
            },
            containerColor = t.surface,
        )
    }
}

/** One region: name, meta, "you're here", and its action (download, update) and delete. */
@Composable
internal fun RegionRow(
    name: String,
    meta: String,
    state: RegionState,
    current: Boolean,
    running: Boolean,
    onClick: () -> Unit,
    onDelete: (() -> Unit)? = null,
    sub: String? = null,
) {
    val t = LocalTokens.current
    Card(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(name, color = t.text, style = Type.title)
                MetaText(meta)
                if (current) MetaText(stringResource(R.string.region_here), color = t.accentText)
                sub?.let { MetaText(it) }
            }
            // CURRENT shows no action button. UPDATE shows the refresh icon and word; any other
            // state shows the download ones.
            if (state != RegionState.CURRENT) {
                val label = stringResource(if (state == RegionState.UPDATE) R.string.update else R.string.download)
                PillButton(
                    text = label,
                    icon = if (state == RegionState.UPDATE) R.drawable.lc_refresh_cw else R.drawable.lc_download,
                    enabled = !running,
                    onClick = onClick,
                )
            }
            // Delete appears only when a handler is given, and both buttons are disabled while
            // running is true.
            if (onDelete != null) {
                PillButton(stringResource(R.string.delete), primary = false, iconRes = R.drawable.lc_trash_2, enabled = !running, onClick = onDelete)
            }
        }
    }
}

/** The region's name in the UI language: a whole country by its ISO code, else its own name. */
internal fun regionName(locale: Locale, region: Region): String =
    if (region.iso.isNotBlank() && region.id.equals(region.iso, ignoreCase = true))
        /**
         * A country-level region is one whose id equals its ISO code ignoring case, such as id
         * "de" with iso "DE", and it is named in the UI locale. A blank display name falls back to
         * region.name.
         */
        Locale("", region.iso).getDisplayCountry(locale).ifBlank { region.name }
    else region.name

/** "N places · M MB" of a region. */
internal fun meta(ctx: Context, nf: NumberFormat, region: Region): String =
    ctx.getString(R.string.region_meta, nf.format(region.n), formatMb(nf, region.bytes))

/** Megabytes with one decimal, without the unit. */
internal fun formatMb(format: NumberFormat, bytes: Long): String =
    format.format(Math.round(bytes / 100_000.0) / 10.0)
