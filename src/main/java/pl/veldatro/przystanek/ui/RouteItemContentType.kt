package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.engine.RideEngine

/**
 * Maps a list index to the content type of the item there.
 */
class RouteItemContentType(
    private val contentType: (RideEngine.Item) -> Any?,
    private val items: List<RideEngine.Item>,
) : (Int) -> Any? {
    @Suppress("FunctionName")
    override fun invoke(i: Int) = contentType(items[i])
}
