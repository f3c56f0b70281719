/*
 * Drives RideTracker with timed positions to check fix filtering, moving time, average speed and
 * when a break becomes due.
 */
package pl.veldatro.przystanek.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RideTrackerTest {
    /**
     * 50 m converted to degrees of latitude, using 111 194.93 m per degree.
     */
    private val step = 50.0 / 111_194.92664455873 // 50 m north

    @Test fun dropsFixArtefacts() {
        val t = RideTracker()
        t.update(0, 50.0, 19.0)
        // 0.01 degrees is about 1 112 m in one second, and the expected distance of 0 shows the
        // tracker discards that jump.
        t.update(1000, 50.01, 19.0)
        assertEquals(0.0, t.distanceM, 0.0)
    }

    @Test fun movingTimeStopAndBreak() {
        val t = RideTracker()
        val p = Profile("p", "", breakEveryKm = 5)
        var lat = 50.0
        for (i in 0..30) { t.update(i * 10_000L, lat, 19.0); lat += step } // 300 s at 5 m/s
        // 31 readings 10 s apart give 30 intervals of 50 m, which is 1 500 m in 300 s, or 5 m/s.
        assertEquals(300_000L, t.movingMs)
        assertEquals(5.0, t.avgMovingSpeed()!!, 0.01)
        for (i in 31..50) { t.update(i * 10_000L, lat, 19.0); lat += step } // 2.5 km
        assertTrue(t.breakDue(p))
        // The loop moved lat one step past the last reading, so this puts it back on the last
        // position for the stationary readings.
        lat -= step
        // Still from 520 s; speed falls under 0.3 m/s at the sixth still reading (570 s).
        for (i in 52..74) t.update(i * 10_000L, lat, 19.0)
        assertTrue(t.breakDue(p))
        // A reading at 750 s, after the still readings that end at 740 s, turns the due break off.
        t.update(750_000L, lat, 19.0)
        assertFalse(t.breakDue(p))
        assertNull(RideTracker().avgMovingSpeed())
    }
}
