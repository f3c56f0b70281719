package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.engine.RideEngine

/**
 * Opens the details of a nearby item.
 */
internal class OpenItemAction(
    private val onOpen: (Selected) -> Unit,
    private val item: RideEngine.Item,
) : () -> Unit {
        override fun invoke() {
    // The item's distance fills the same slot that a stop's ahead value fills.
    onOpen(Selected(item.poi, item.distance, item.arrival))
}
}
