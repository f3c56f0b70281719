package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.engine.RideEngine

/**
 * Maps a list index to the key of the item at that index.
 */
class RouteItemKey(
    private val key: (RideEngine.Item) -> Any,
    private val items: List<RideEngine.Item>,
) : (Int) -> Any {
    @Suppress("FunctionName")
    override fun invoke(i: Int) = key(items[i])
}
