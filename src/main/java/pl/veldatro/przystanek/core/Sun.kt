/*
 * Estimates solar elevation for a place and instant from the UTC calendar, via declination,
 * equation of time and hour angle, and reports darkness below -2°.
 */
package pl.veldatro.przystanek.core

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

/** Czy w danym miejscu i czasie jest już ciemno (przybliżona wysokość słońca). */
object Sun {
    private const val RAD = PI / 180

    /** Jest ciemno, gdy słońce jest poniżej -2°. */
    fun isDark(lat: Double, lon: Double, ms: Long): Boolean {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            .apply { timeInMillis = ms }
        val doy = utc.get(Calendar.DAY_OF_YEAR)
        val decimal = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0
        // Fractional year in radians; seconds are dropped, so the time is truncated to the minute.
        val gamma = 2 * PI / 365 * (doy - 1 + (decimal - 12) / 24)
        val decl = 0.006918 -
            0.399912 * cos(gamma) + 0.070257 * sin(gamma) -
            0.006758 * cos(2 * gamma) + 0.000907 * sin(2 * gamma) -
            0.002697 * cos(3 * gamma) + 0.00148 * sin(3 * gamma)
        val eqTime = 229.18 * (0.000075 + 0.001868 * cos(gamma) -
            0.032077 * sin(gamma) - 0.014615 * cos(2 * gamma) - 0.040849 * sin(2 * gamma))
        val minutes = decimal * 60
        // True solar minutes, with 4 minutes per degree of east longitude, become degrees from
        // solar noon.
        val hourAngle = (minutes + eqTime + 4 * lon) / 4 - 180
        val cos = sin(lat * RAD) * sin(decl) +
            cos(lat * RAD) * cos(decl) * cos(hourAngle * RAD)
        // Clamping keeps acos defined when rounding pushes the cosine of the zenith angle just
        // past ±1.
        val elevation = 90 - acos(cos.coerceIn(-1.0, 1.0)) / RAD
        return elevation < -2.0
    }
}
