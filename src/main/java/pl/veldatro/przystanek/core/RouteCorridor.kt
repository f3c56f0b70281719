package pl.veldatro.przystanek.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Wybiera z mapy POI wyłącznie te w pasie maxOffset od trasy i rzutuje
 * je od razu na postęp wzdłuż tej trasy.
 *
 * Siatka ma stałe komórki ~1 km, więc każdy POI sprawdza tylko segmenty ze swojej
 * komórki, a nie wszystkie segmenty trasy.
 */
object RouteCorridor {

    private const val CELL_DEG = 0.01 // ~1,1 km

    fun build(route: Polyline, pois: List<Poi>, maxOffset: Double): List<RoutePoi> {
        if (route.size < 2) return emptyList()
        val dLat = maxOffset / Geo.M_PER_DEG

        val grid = HashMap<Long, MutableList<Int>>()

        // Row index goes in the high 32 bits and column index in the low 32 bits. The mask stops a
        // negative cx from sign-extending over cy; cx = -1 fills only the low half.
        fun key(cy: Int, cx: Int): Long = (cy.toLong() shl 32) or (cx.toLong() and 0xffffffffL)

        val segs = route.size - 1
        for (i in 0 until segs) {
            val aLat = route.lats[i]
            val bLat = route.lats[i + 1]
            val aLon = route.lons[i]
            val bLon = route.lons[i + 1]
            // A degree of longitude shrinks with latitude, so the same maxOffset in metres needs
            // more degrees toward the poles.
            val dLon = maxOffset / Geo.metersPerDegLon(aLat)
            val minCy = floor((min(aLat, bLat) - dLat) / CELL_DEG).toInt()
            val maxCy = floor((max(aLat, bLat) + dLat) / CELL_DEG).toInt()
            val minCx = floor((min(aLon, bLon) - dLon) / CELL_DEG).toInt()
            val maxCx = floor((max(aLon, bLon) + dLon) / CELL_DEG).toInt()
            // Each segment is registered in every cell its box, padded by maxOffset, touches. A
            // POI then only needs its own cell.
            for (cy in minCy..maxCy) for (cx in minCx..maxCx) {
                grid.getOrPut(key(cy, cx)) { ArrayList(4) }.add(i)
            }
        }

        val out = ArrayList<RoutePoi>()
        val buf = ArrayList<Projection>()
        for (p in pois) {
            // This uses floor, not truncation, matching the segment loop: -0.005 / 0.01 gives cell
            // -1, not 0.
            val cy = floor(p.lat / CELL_DEG).toInt()
            val cx = floor(p.lon / CELL_DEG).toInt()
            val cand = grid[key(cy, cx)] ?: continue
            buf.clear()
            for (si in cand) {
                val pr = route.projectOnSegment(si, p.lat, p.lon)
                if (pr.offset <= maxOffset) buf.add(pr)
            }
            if (buf.isEmpty()) continue
            // Projekcje oddalone wzdłuż trasy o ponad 2 km to osobne przejazdy obok
            // tego samego POI; w obrębie jednego przejazdu zostaje najbliższa projekcja.
            buf.sortBy { it.along }
            var best = buf[0]
            var prevAlong = buf[0].along
            for (i in 1 until buf.size) {
                val cur = buf[i]
                // The 2 km is measured from the previous projection, not from best, so a chain of
                // projections each under 2 km apart stays one pass.
                if (cur.along - prevAlong > 2_000.0) {
                    out.add(RoutePoi(p, best.along, best.offset))
                    best = cur
                } else if (cur.offset < best.offset) {
                    best = cur
                }
                prevAlong = cur.along
            }
            out.add(RoutePoi(p, best.along, best.offset))
        }
        // Output is ordered by along; RoutePlan relies on that to sort by distance ahead.
        out.sortBy { it.along }
        return out
    }
}
