package pl.veldatro.przystanek.core

import kotlin.math.sqrt

/**
 * Geometria trasy: punkty, skumulowane odległości wzdłuż trasy
 * oraz rzutowanie punktu na odcinki.
 *   offset — odległość w metrach od punktu do wybranego odcinka,
 *   along  — odległość wzdłuż trasy do miejsca rzutu.
 */
class Polyline(val lats: DoubleArray, val lons: DoubleArray) {
    val size: Int get() = lats.size
    val cumulative: DoubleArray

    init {
        val n = lats.size
        cumulative = DoubleArray(n)
        for (i in 1 until n) {
            // cumulative[0] stays 0. cumulative[i] is the distance from the start to point i.
            cumulative[i] = cumulative[i - 1] + Geo.distance(lats[i - 1], lons[i - 1], lats[i], lons[i])
        }
    }

    val length: Double get() = if (cumulative.isEmpty()) 0.0 else cumulative.last()

    /** Rzut punktu na pojedynczy odcinek i. */
    fun projectOnSegment(i: Int, lat: Double, lon: Double): Projection {
        val m = Geo.metersPerDegLon(lat)
        // płaska projekcja względem punktu w metrach; krótkie segmenty
        val ax = (lons[i] - lon) * m
        // The point is the flat origin, so accuracy falls on long segments.
        val ay = (lats[i] - lat) * Geo.M_PER_DEG
        val bx = (lons[i + 1] - lon) * m
        val by = (lats[i + 1] - lat) * Geo.M_PER_DEG
        val vx = bx - ax
        val vy = by - ay
        val lenSq = vx * vx + vy * vy
        // t is the clamped fraction from point i to i+1 nearest the origin. A zero-length segment
        // projects onto its start.
        val t = (if (lenSq == 0.0) 0.0 else -(ax * vx + ay * vy) / lenSq).coerceIn(0.0, 1.0)
        val dx = ax + vx * t
        val dy = ay + vy * t
        val offset = sqrt(dx * dx + dy * dy)
        val segLen = cumulative[i + 1] - cumulative[i]
        // The flat fraction t scales the geodesic segment length from cumulative.
        return Projection(cumulative[i] + t * segLen, offset, i)
    }

    /**
     * Najbliższy rzut na trasę w zakresie odcinków od from do to (bez to);
     * null gdy trasa ma mniej niż 2 punkty.
     */
    fun project(lat: Double, lon: Double, from: Int = 0, to: Int = size - 1): Projection? {
        if (size < 2) return null
        val lo = from.coerceIn(0, size - 2)
        // hi is at least lo+1, so one segment is always checked even when to ≤ from.
        val hi = to.coerceIn(lo + 1, size - 1)
        var best: Projection? = null
        for (i in lo until hi) {
            val p = projectOnSegment(i, lat, lon)
            // Strict < keeps the earliest segment on ties.
            if (best == null || p.offset < best.offset) {
                best = p
            }
        }
        return best
    }

    /** Indeks odcinka zawierającego miejsce odległe o along od początku trasy. */
    fun segmentAt(along: Double): Int {
        if (size < 2) return 0
        var lo = 0
        var hi = size - 1
        // Finds the last index with cumulative ≤ along, within 0..size-2. A negative along gives
        // 0, past the end gives size-2.
        while (lo < hi - 1) {
            val mid = (lo + hi) ushr 1
            if (cumulative[mid] <= along) lo = mid else hi = mid
        }
        return lo
    }

    fun bbox(): DoubleArray {   // minLat, minLon, maxLat, maxLon
        // Starts inverted, so an empty polyline returns min greater than max.
        var minLat = 90.0; var maxLat = -90.0; var minLon = 180.0; var maxLon = -180.0
        for (i in 0 until size) {
            minLat = minOf(minLat, lats[i]); maxLat = maxOf(maxLat, lats[i])
            minLon = minOf(minLon, lons[i]); maxLon = maxOf(maxLon, lons[i])
        }
        return doubleArrayOf(minLat, minLon, maxLat, maxLon)
    }
}
