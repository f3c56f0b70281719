/*
 * Checks polyline encoding against a fixed known string and by round trip, and checks distance,
 * bearing and angle difference with worked values.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class GeoTest {
    @Test fun decodesKnownRouteAndRoundTrips() {
        val r = Geo.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@")
        assertArrayEquals(doubleArrayOf(38.5, 40.7, 43.252), r.lats, 1e-9)
        assertArrayEquals(doubleArrayOf(-120.2, -120.95, -126.453), r.lons, 1e-9)
        // The round-trip inputs cover southern and eastern signs, zero, and a value of 0.00001,
        // all with at most five decimals, so a 1e-9 tolerance can hold.
        val lats = doubleArrayOf(50.0617, 50.054, 49.976, 0.0, -33.86882)
        val lons = doubleArrayOf(19.9373, 19.933, 19.828, 0.00001, 151.20929)
        val back = Geo.decodePolyline(Geo.encodePolyline(lats, lons))
        assertArrayEquals(lats, back.lats, 1e-9)
        assertArrayEquals(lons, back.lons, 1e-9)
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", Geo.encodePolyline(r.lats, r.lons))
    }

    @Test fun distanceAndAngles() {
        // One degree of latitude on a sphere of radius 6 371 km is about 111 194.93 m.
        assertEquals(111_194.93, Geo.distance(50.0, 19.0, 51.0, 19.0), 0.01)
        assertEquals(90.0, Geo.bearing(0.0, 0.0, 0.0, 1.0), 1e-9)
        // The expected values show that angleDiff returns the first angle minus the second,
        // wrapped into the half-turn range. 350 minus 10 is 340, which wraps to -20. 10 minus 200
        // is -190, which wraps to 170.
        assertEquals(-20.0, Geo.angleDiff(350.0, 10.0), 1e-9)
        assertEquals(170.0, Geo.angleDiff(10.0, 200.0), 1e-9)
    }
}
