package pl.veldatro.przystanek.core

/** Interpretacja godzin otwarcia względem konkretnego dnia i minuty. */
object OpeningHours {

    sealed class Status {
        /** Otwarte teraz; do [untilMin] (minuta dnia; >1440 = przejście na następny dzień; 1440 = do końca dnia). */
        data class Open(val untilMin: Int, val allDay: Boolean) : Status()
        /** Zamknięte teraz; otwiera się za [opensInDays] dni o [opensMin] (null = nieznane). */
        data class Closed(val opensMin: Int?, val opensInDays: Int) : Status()
        data object Unknown : Status()
    }

    /** Parsuje 7 segmentów na minuty [start,end) w ciągu dnia; pusta lista = zamknięte cały dzień. */
    private fun parse(week: String): List<List<IntRange>>? {
        val segs = week.split('|')
        if (segs.size != 7) return null
        return segs.map { seg ->
            if (seg.isBlank()) emptyList() else {
                seg.split(',').mapNotNull { rng ->
                    val parts = rng.split('-')
                    if (parts.size != 2 || parts[0].length != 4 || parts[1].length != 4) null else {
                        val s = parts[0].substring(0, 2).toInt() * 60 + parts[0].substring(2).toInt()
                        val e = parts[1].substring(0, 2).toInt() * 60 + parts[1].substring(2).toInt()
                        s until e
                    }
                }
            }
        }
    }

    fun status(week: String, dayOfWeek: Int, minute: Int): Status {
        if (week.isBlank()) return Status.Unknown
        val sched = parse(week) ?: return Status.Unknown
        if (sched.all { it.size == 1 && it[0].first == 0 && it[0].last == 1439 }) return Status.Open(1440, true)
        val today = sched[dayOfWeek]
        for (r in today) {
            if (minute in r) {
                var until = r.last + 1
                if (until == 1440) {
                    val nxt = sched[(dayOfWeek + 1) % 7]
                    if (nxt.firstOrNull { it.first == 0 } != null) until = 1440 + nxt.first { it.first == 0 }.last + 1
                }
                return Status.Open(until, false)
            }
        }
        val laterToday = today.filter { it.first > minute }.minByOrNull { it.first }
        if (laterToday != null) return Status.Closed(laterToday.first, 0)
        for (k in 1..7) {
            val d = (dayOfWeek + k) % 7
            if (sched[d].isNotEmpty()) return Status.Closed(sched[d].minOf { it.first }, k)
        }
        return Status.Closed(null, 0)
    }

    /** Czy lokal jest otwarty (lub nie wiadomo) w danym momencie. */
    fun isOpenOrUnknown(week: String, dayOfWeek: Int, minute: Int): Boolean = status(week, dayOfWeek, minute) !is Status.Closed

    fun hhmm(min: Int): String { val m = min % 1440; val hh = m / 60; val mm = m % 60; return "%02d:%02d".format(hh, mm).let { if (min == 1440) "24:00" else it } }
}
