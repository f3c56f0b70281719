/*
 * Spherical-earth helpers for distance, initial bearing, angle difference and metres per degree.
 * Also encodes and decodes coordinate lists in the 1e5 polyline format, where values are stored as
 * delta-coded, zigzag-signed 5-bit chunks offset by 63.
 */
package pl.veldatro.przystanek.core

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/** Geometria na kuli o promieniu 6 371 000 m oraz zapis polilinii (precyzja 1e5). */
object Geo {
    private const val R = 6_371_000.0
    private const val RAD = PI / 180
    /** Metry na stopień szerokości: R · π / 180. */
    const val M_PER_DEG = 111_194.92664455873

    /** Odległość po kole wielkim (haversine) w metrach. */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = (lat2 - lat1) * RAD
        val dLon = (lon2 - lon1) * RAD
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1 * RAD) * cos(lat2 * RAD) * sin(dLon / 2) * sin(dLon / 2)
        // The clamp keeps rounding error from pushing a outside 0..1, where sqrt or asin would
        // return NaN.
        return 2 * R * asin(sqrt(a.coerceIn(0.0, 1.0)))
    }

    /**
     * A degree of longitude shrinks with cos(lat); at 60° it is about 55 597 m.
     */
    fun metersPerDegLon(lat: Double): Double = M_PER_DEG * cos(lat * RAD)

    /** Kurs początkowy z punktu 1 do 2, w stopniach 0..360 (0 = północ). */
    fun bearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLon = (lon2 - lon1) * RAD
        val y = sin(dLon) * cos(lat2 * RAD)
        val x = cos(lat1 * RAD) * sin(lat2 * RAD) - sin(lat1 * RAD) * cos(lat2 * RAD) * cos(dLon)
        // atan2 yields -180..180. Due west gives -90, and adding 360 then taking % 360 turns it
        // into 270.
        return (atan2(y, x) / RAD + 360) % 360
    }

    /** Różnica kątów a − b sprowadzona do -180..180 (dodatnia: a na prawo od b). */
    fun angleDiff(a: Double, b: Double): Double {
        // With a = 350 and b = 10 this gives 340, and 340 - 360 = -20, so a lies 20° left of b.
        val d = ((a - b) % 360 + 360) % 360
        return if (d > 180) d - 360 else d
    }

    fun decodePolyline(encoded: String): Polyline {
        val lats = ArrayList<Double>()
        val lons = ArrayList<Double>()
        var i = 0
        var lat = 0L
        var lon = 0L
        fun next(): Long {
            var shift = 0
            var result = 0L
            while (true) {
                // Each character minus 63 gives six bits: five carry the value, and 0x20 marks
                // that another chunk follows.
                val b = encoded[i++].code - 63
                result = result or ((b and 0x1f).toLong() shl shift)
                shift += 5
                if (b < 0x20) break
            }
            // The low bit holds the sign, so result 3 decodes to -2 and result 4 decodes to 2.
            return if (result and 1L != 0L) (result shr 1).inv() else result shr 1
        }
        while (i < encoded.length) {
            // Stored values are deltas, so lat and lon accumulate from the previous point.
            lat += next()
            lon += next()
            lats += lat / 1e5
            lons += lon / 1e5
        }
        return Polyline(lats.toDoubleArray(), lons.toDoubleArray())
    }

    fun encodePolyline(lats: DoubleArray, lons: DoubleArray): String {
        val sb = StringBuilder()
        fun put(delta: Long) {
            // Zigzag sign encoding: delta -2 becomes 3 and delta 2 becomes 4, matching next() in
            // decodePolyline.
            var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (v >= 0x20) {
                sb.append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
                v = v shr 5
            }
            sb.append((v.toInt() + 63).toChar())
        }
        var pLat = 0L
        var pLon = 0L
        // Indices come from lats, so lons must be at least as long.
        for (k in lats.indices) {
            // Rounding to 1e-5 degrees before taking deltas keeps the running sums exact, so
            // decoding returns exactly these rounded values.
            val la = (lats[k] * 1e5).roundToLong()
            val lo = (lons[k] * 1e5).roundToLong()
            put(la - pLat); put(lo - pLon)
            pLat = la; pLon = lo
        }
        return sb.toString()
    }
}
