package pl.veldatro.przystanek.core

/**
 * Jeden wiersz zaplanowanej trasy:
 *  - [Stop] — przystanek z [Arrival],
 *  - [Gap] — odcinek przejazdu między przystankami.
 */
sealed class PlanRow {
    /** Odległość wiersza wzdłuż trasy. */
    abstract val ahead: Double

    data class Stop(
        val rp: RoutePoi,
        override val ahead: Double,
        val arrival: Arrival,
        val suggestedBreak: Boolean = false,
    ) : PlanRow()

    /** Odcinek przejazdu między przystankami. */
    data class Gap(
        override val ahead: Double,
        val lengthM: Double,
        val untilEnd: Boolean,
    ) : PlanRow()
}
