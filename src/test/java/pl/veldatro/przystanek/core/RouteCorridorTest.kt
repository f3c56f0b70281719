/*
 * Checks RouteCorridor.build. From a Polyline and a list of places it keeps those inside the
 * offset band, gives each an along and an offset in metres, and makes one entry per pass when the
 * route crosses the same spot twice.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RouteCorridorTest {
    private fun at(id: String, lat: Double, lon: Double) = poi(id).copy(lat = lat, lon = lon)

    @Test fun keepsOnlyPlacesWithinTheOffsetBand() {
        val route = Polyline(doubleArrayOf(50.0, 50.0), doubleArrayOf(19.0, 19.2))
        // near lies 0.003° of latitude, about 333.6 m, off the line and inside the 500 m band. far
        // lies about 667 m off and is dropped.
        val out = RouteCorridor.build(route, listOf(at("near", 50.003, 19.1), at("far", 50.006, 19.1)), 500.0)
        assertEquals(listOf("near"), out.map { it.poi.id })
        assertEquals(333.6, out[0].offset, 0.5)
        assertEquals(Geo.metersPerDegLon(50.0) * 0.1, out[0].along, 5.0)
    }

    @Test fun placePassedTwiceGivesOneEntryPerPass() {
        // Out and straight back: p sits midway along each leg, so its passes fall at 0.5 and 1.5
        // legs.
        val route = Polyline(doubleArrayOf(50.0, 50.0, 50.0), doubleArrayOf(19.0, 19.1, 19.0))
        val leg = Geo.metersPerDegLon(50.0) * 0.1
        val out = RouteCorridor.build(route, listOf(at("p", 50.001, 19.05)), 500.0)
        assertEquals(2, out.size)
        assertEquals(leg / 2, out[0].along, 5.0)
        assertEquals(leg * 1.5, out[1].along, 5.0)
    }
}
