package pl.veldatro.przystanek.ui

import androidx.compose.runtime.MutableState
import pl.veldatro.przystanek.App

/** MapsScreen's loader: reads the downloaded regions plus place/storage totals into the screen state. */
internal suspend fun loadMapsScreen(
    app: App,
    mine: MutableState<Map<String, String>>,
    stats: MutableState<Pair<Int, Long>>,
) {
    // Only the second value of stats() is used here; the place count comes from poiCount()
    // instead.
    mine.value = app.store.regions()
    stats.value = app.store.poiCount() to app.store.stats().second
}
