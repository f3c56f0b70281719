/*
 * Checks arrival status against a seven-field week string that starts on Monday. Each field is a
 * "HHMM-HHMM" range or empty for closed. The results are compared as triples of status, closing
 * minute and opening minute.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Test
import pl.veldatro.przystanek.core.Arrival.Status.CLOSED
import pl.veldatro.przystanek.core.Arrival.Status.CLOSING_SOON
import pl.veldatro.przystanek.core.Arrival.Status.OPEN
import pl.veldatro.przystanek.core.Arrival.Status.UNKNOWN

class OpeningHoursTest {
    /**
     * Monday to Friday run 08:00 to 18:00 and Saturday 10:00 to 14:00. The trailing empty field
     * keeps Sunday closed and the count at seven.
     */
    private val week = "0800-1800|0800-1800|0800-1800|0800-1800|0800-1800|1000-1400|"
    private fun mon(h: Int, m: Int = 0) = MONDAY + (h * 60 + m) * MIN
    private fun at(w: String, ms: Long) = ArrivalCalc.status(w, ms, UTC).let { Triple(it.status, it.closesAtMin, it.opensAtMin) }

    @Test fun arrivalStatus() {
        assertEquals(Triple(OPEN, 1080, null), at(week, mon(12)))
        assertEquals("18:00", OpeningHours.hhmm(1080))
        assertEquals(Triple(CLOSING_SOON, 1080, null), at(week, mon(17, 45)))
        assertEquals(Triple(CLOSING_SOON, 1080, null), at(week, ArrivalCalc.at(mon(17), 4000.0, 2.0, UTC)))
        assertEquals(Triple(CLOSED, null, null), at(week, mon(19)))
        // Before opening on the same day the opening minute is given (480 is 08:00). After closing
        // at 19:00 both minutes are null.
        assertEquals(Triple(CLOSED, null, 480), at(week, mon(7)))
        // Day index 5 is Saturday, so 15:00 is after the 14:00 close. With Sunday empty, the next
        // opening is 480 two days ahead.
        assertEquals(OpeningHours.Status.Closed(480, 2), OpeningHours.status(week, 5, 15 * 60))
        // 24 times 4 plus 20 hours after Monday 00:00 is Friday 20:00, after closing, so the
        // result is closed with no times.
        assertEquals(Triple(CLOSED, null, null), at(week, mon(24 * 4 + 20)))
    }

    @Test fun pastMidnightAndAllDay() {
        val late = "1800-2400|0000-0200|||||"
        // A Monday range ending at 24:00 joins Tuesday's 00:00 to 02:00, so the closing minute is
        // 1440 plus 120, which is 1560. hhmm wraps 1560 to 02:00 but keeps 1440 as 24:00.
        assertEquals(Triple(OPEN, 1560, null), at(late, mon(23)))
        assertEquals("02:00", OpeningHours.hhmm(1560))
        assertEquals("24:00", OpeningHours.hhmm(1440))
        assertEquals(Triple(OPEN, null, null), at(List(7) { "0000-2400" }.joinToString("|"), mon(3)))
    }

    @Test fun blankOrMalformedWeekIsUnknown() {
        assertEquals(UNKNOWN, ArrivalCalc.status("", mon(12), UTC).status)
        // A single field and a four-field string are both malformed and give UNKNOWN, the same as
        // a blank week.
        assertEquals(UNKNOWN, ArrivalCalc.status("0800-1800", mon(12), UTC).status)
        assertEquals(UNKNOWN, ArrivalCalc.status("0800-1800|||", mon(12), UTC).status)
    }
}
