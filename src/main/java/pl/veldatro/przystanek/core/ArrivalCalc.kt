/*
 * Turns a distance ahead and a speed into an arrival instant, then checks the place's weekly hours
 * at that instant to produce an Arrival. In at, negative distances count as zero and speeds under
 * 1 m/s count as 1. status converts the instant into a weekday and a minute of day in the given
 * time zone before asking OpeningHours.
 */
package pl.veldatro.przystanek.core

import java.util.Calendar
import java.util.TimeZone

/** Godzina przyjazdu i stan miejsca w tej chwili, wg [OpeningHours]. */
object ArrivalCalc {
    /** Mniej niż tyle minut do zamknięcia w chwili przyjazdu = CLOSING_SOON. */
    private const val CLOSING_SOON_MIN = 30

    /** Chwila przyjazdu po [aheadM] metrach z prędkością [speedMps]; miejsca za plecami = teraz. */
    @Suppress("UNUSED_PARAMETER")
    fun at(nowMs: Long, aheadM: Double, speedMps: Double, tz: TimeZone = TimeZone.getDefault()): Long =
        nowMs + (aheadM.coerceAtLeast(0.0) / speedMps.coerceAtLeast(1.0) * 1000).toLong()

    fun status(week: String, atMs: Long, tz: TimeZone = TimeZone.getDefault()): Arrival {
        // The calendar set to tz gives the weekday and the time. For example, Sunday yields (1 +
        // 5) % 7 = 6 and Monday (2 + 5) % 7 = 0.
        val cal = Calendar.getInstance(tz).apply { timeInMillis = atMs }
        // Calendar: niedziela = 1; tydzień w danych zaczyna się od poniedziałku (0).
        val day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Minute of day in 0..1439, so 19:50 gives 1190.
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return when (val s = OpeningHours.status(week, day, minute)) {
            is OpeningHours.Status.Open -> when {
                s.allDay -> Arrival(Arrival.Status.OPEN, atMs)
                // untilMin may exceed 1440 when closing is after midnight. At minute 1190 with
                // untilMin 1200 the gap is 10, which is under 30, so the result is CLOSING_SOON.
                // With untilMin 1500 at minute 1400 the gap is 100, so the result is OPEN.
                s.untilMin - minute < CLOSING_SOON_MIN -> Arrival(Arrival.Status.CLOSING_SOON, atMs, closesAtMin = s.untilMin)
                else -> Arrival(Arrival.Status.OPEN, atMs, closesAtMin = s.untilMin)
            }
            is OpeningHours.Status.Closed -> Arrival(Arrival.Status.CLOSED, atMs, opensAtMin = s.opensMin.takeIf { s.opensInDays == 0 })
            OpeningHours.Status.Unknown -> Arrival(Arrival.Status.UNKNOWN, atMs)
        }
    }
}
