/*
 * Checks RouteProgress on an out-and-back route whose return runs 160 m north of the outbound leg.
 * along follows the pass being ridden even when the other pass is nearer, and it stays frozen once
 * the rider leaves the route.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RouteProgressTest {
    // Out along 50.0, back along a parallel 160 m north.
    private val route = Polyline(doubleArrayOf(50.0, 50.0, 50.00144, 50.00144), doubleArrayOf(19.0, 19.1, 19.1, 19.0))
    /**
     * Metres per degree of longitude at 50°N, so a position 0.05° east of the start has an along
     * of m × 0.05.
     */
    private val m = Geo.metersPerDegLon(50.0)

    @Test fun windowKeepsTheCurrentPassAndOffRouteKeepsAlong() {
        val pr = RouteProgress(route)
        pr.update(50.0, 19.05)
        assertEquals(m * 0.05, pr.along!!, 5.0)
        // 111 m off the outbound pass and 49 m off the return: the window keeps the current pass.
        pr.update(50.001, 19.06)
        assertEquals(m * 0.06, pr.along!!, 5.0)
        assertTrue(pr.isOnRoute)
        // About 500 m north of both passes this position is off route, and along keeps its last
        // value of m × 0.06.
        pr.update(50.0045, 19.07)
        assertFalse(pr.isOnRoute)
        assertEquals(m * 0.06, pr.along!!, 5.0)
    }
}
