/*
 * Formats ride data for display: category and place names, clock times, distances, compass arrows
 * and opening-hours status lines, with text taken from Android string resources. The opening-hours
 * helpers read the current weekday and minute from the device calendar through nowDayMinute and
 * pass them, with the place's week schedule, to OpeningHours.status. hours and isClosed both go
 * through that call. The mutable locale only affects the decimal output of distance.
 */
package pl.veldatro.przystanek.engine

import android.content.Context
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt
import pl.veldatro.przystanek.R
import pl.veldatro.przystanek.core.Arrival
import pl.veldatro.przystanek.core.Category
import pl.veldatro.przystanek.core.OpeningHours
import pl.veldatro.przystanek.core.Poi

/**
 * Warstwa prezentacyjna bazująca na Context — teksty z R.string.
 * Czysta logika danych zostaje w core/ (bez Android).
 */
object Texts {

    /**
     * Locale używany przy formatowaniu liczb w distance(); domyślnie locale urządzenia.
     */
    @Volatile
    var locale: Locale = Locale.getDefault()

    fun categoryName(ctx: Context, c: Category): String {
        // The resource is looked up at runtime by the name "cat_" plus the category id. A result
        // of 0 means no such string exists, so the raw id is shown instead.
        val id = ctx.resources.getIdentifier("cat_${c.id}", "string", ctx.packageName)
        return if (id != 0) ctx.getString(id) else c.id
    }

    /**
     * A blank or whitespace-only name falls back to the localized category name.
     */
    fun name(ctx: Context, p: Poi): String = p.name.ifBlank { categoryName(ctx, p.category) }

    fun title(ctx: Context, p: Poi): String = name(ctx, p)

    fun clock(ms: Long): String {
        // The device time zone is used, and the hour is not padded: 9:07 gives "9:07".
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        return String.format("%d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    }

    /**
     * @param withTime true: status poprzedzony szacowaną godziną ("~H:MM · otwarte do 22:00"),
     *        false: sam status ("otwarte do 22:00").
     */
    fun arrivalText(ctx: Context, a: Arrival, withTime: Boolean): String? {
        val status = when (a.status) {
            // A closing minute above 1440 is clamped to end of day. A null closing minute is shown
            // as open 24 hours.
            Arrival.Status.OPEN ->
                a.closesAtMin?.let { ctx.getString(R.string.open_until, OpeningHours.hhmm(it.coerceAtMost(1440))) }
                    ?: ctx.getString(R.string.open_24h)
            // A missing closing minute is formatted as minute 0.
            Arrival.Status.CLOSING_SOON ->
                ctx.getString(R.string.closing_at, OpeningHours.hhmm(a.closesAtMin ?: 0))
            Arrival.Status.CLOSED ->
                a.opensAtMin?.let { ctx.getString(R.string.closed_opens, OpeningHours.hhmm(it)) }
                    ?: ctx.getString(R.string.closed)
            // UNKNOWN has no status text, so without the time prefix the caller gets null.
            Arrival.Status.UNKNOWN -> null
        }
        if (!withTime) return status
        // An arrival at 14:05 gives "~14:05 · status", or just "~14:05" when the status is null.
        val t = "~" + clock(a.atMs)
        return if (status != null) "$t · $status" else t
    }

    fun distance(meters: Double, imperial: Boolean): String {
        if (imperial) {
            // Below 0.2 mi (about 322 m) feet are shown, rounded to the nearest 10: 100 m gives
            // 328.08 ft, then 33, so "330 ft".
            val mi = meters / 1609.344
            return if (mi < 0.2) "${((meters * 3.28084) / 10).roundToInt() * 10} ft"
            else String.format(locale, "%.1f mi", mi)
        }
        return when {
            // 437 m gives 43.7, rounded to 44, so "440 m". 995 m rounds up to "1000 m".
            meters < 1000 -> "${(meters / 10).roundToInt() * 10} m"
            // From 1 km to 10 km one decimal is shown; from 10 km whole kilometres are shown, so
            // 12 600 m gives "13 km".
            meters < 10_000 -> String.format(locale, "%.1f km", meters / 1000)
            else -> "${(meters / 1000).roundToInt()} km"
        }
    }

    /** 0=Pon..6=Niedz + minuta dnia, z Calendar. */
    fun nowDayMinute(cal: Calendar = Calendar.getInstance()): Pair<Int, Int> {
        // Calendar counts Sunday as 1 through Saturday as 7, so Monday (2+5)%7 gives 0 and Sunday
        // (1+5)%7 gives 6.
        val day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return day to minute
    }

    fun status(p: Poi): OpeningHours.Status {
        val (day, minute) = nowDayMinute()
        return OpeningHours.status(p.week, day, minute)
    }

    /**
     * When the place is closed, an opening time is shown only if it opens later the same day.
     * Otherwise the text is just "closed".
     */
    fun hours(ctx: Context, p: Poi): String? = when (val st = status(p)) {
        is OpeningHours.Status.Open -> if (st.allDay) ctx.getString(R.string.open_24h)
            else ctx.getString(R.string.open_until, OpeningHours.hhmm(st.untilMin.coerceAtMost(1440)))
        is OpeningHours.Status.Closed ->
            if (st.opensMin == null) ctx.getString(R.string.closed)
            else if (st.opensInDays == 0) ctx.getString(R.string.closed_opens, OpeningHours.hhmm(st.opensMin))
            else ctx.getString(R.string.closed)
        // With no parsable status, the raw hours text is shown cut to 24 characters, or null if it
        // is blank.
        OpeningHours.Status.Unknown -> p.hoursRaw.takeIf { it.isNotBlank() }?.take(24)
    }

    fun isClosed(p: Poi): Boolean = status(p) is OpeningHours.Status.Closed

    fun arrow(relative: Double): String {
        // Adding 22.5 centres each 45° sector on its arrow, and adding 360 keeps small negative
        // angles positive. For example, -30 gives 352.5/45 = 7, which is "↖".
        val sector = ((relative + 360 + 22.5) % 360 / 45).toInt()
        return arrayOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")[sector % 8]
    }
}
