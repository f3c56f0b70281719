package pl.veldatro.przystanek.ui

import pl.veldatro.przystanek.core.PlanRow

/**
 * Opens the details of a plan stop.
 */
internal class OpenStopAction(
    private val onOpen: (Selected) -> Unit,
    private val row: PlanRow,
) : () -> Unit {
        override fun invoke() {
        // The row must be a PlanRow.Stop. Any other row throws ClassCastException here.
        onOpen(Selected((row as PlanRow.Stop).rp.poi, (row as PlanRow.Stop).ahead, (row as PlanRow.Stop).arrival))
    }
}
