/*
 * Holds a place's state at the moment of arrival, as a status plus the closing or opening minute.
 * ArrivalCalc.status builds it, and usable treats every status except CLOSED as open.
 */
package pl.veldatro.przystanek.core

/**
 * Stan miejsca w chwili przyjazdu [atMs]. [closesAtMin] — minuta dnia zamknięcia (>1440 = po
 * północy, null = całą dobę); [opensAtMin] — minuta otwarcia, gdy zamknięte i otwiera się
 * jeszcze tego dnia (jak w Texts.hours; otwarcie innego dnia = null).
 */
data class Arrival(
    val status: Status,
    val atMs: Long,
    val closesAtMin: Int? = null,
    val opensAtMin: Int? = null,
) {
    enum class Status { OPEN, CLOSING_SOON, CLOSED, UNKNOWN }

    /** Da się skorzystać: nie jest zamknięte (nieznane godziny też się liczą). */
    val usable: Boolean get() = status != Status.CLOSED
}
