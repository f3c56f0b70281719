package pl.veldatro.przystanek.core

/**
 * Dystans, tempo, moving time, wykrywanie postojów i heading jazdy.
 * Odczyty dające prędkość ≥30 m/s są pomijane.
 */
class RideTracker {
    var distanceM: Double = 0.0; private set
    var movingMs: Long = 0; private set            // czas jazdy (gdy EMA prędkości > 1 m/s)
    var speedMps: Double = 0.0; private set        // EMA prędkości (0.6/0.4)
    var headingDeg: Double? = null; private set    // z wektora ruchu (>3 m przesunięcia)

    private var lastLat = Double.NaN
    private var lastLon = Double.NaN
    private var lastT: Long = 0
    private var stillSince: Long = -1
    private var lastStopDistance = 0.0    // dystans przy ostatnim markStop
    private var lastStopMoving: Long = 0  // moving time przy ostatnim markStop

    fun update(now: Long, lat: Double, lon: Double) {
        if (!lastLat.isNaN()) {
            val d = Geo.distance(lastLat, lastLon, lat, lon)
            // At least 1 ms, so a repeated timestamp cannot divide by zero.
            val dt = (now - lastT).coerceAtLeast(1)
            val inst = d / (dt / 1000.0)
            // A rejected fix still becomes the reference point, so the next reading is measured
            // from it.
            if (inst < 30) {                         // ≥30 m/s = artefakt fixu, pomijamy
                distanceM += d
                speedMps = speedMps * 0.6 + inst * 0.4
                if (speedMps > 1.0) movingMs += dt
                if (d > 3) headingDeg = Geo.bearing(lastLat, lastLon, lat, lon)
            }
            if (speedMps < 0.3) {
                if (stillSince < 0) stillSince = now
                // While still, markStop repeats on every reading after 3 min until speed rises.
                if (now - stillSince >= 180_000) markStop()   // postój ≥3 min
            } else stillSince = -1
        }
        lastLat = lat; lastLon = lon; lastT = now
    }

    fun markStop() { lastStopDistance = distanceM; lastStopMoving = movingMs }

    /** Średnia prędkość jazdy — dopiero po ≥5 min ruchu. */
    fun avgMovingSpeed(): Double? = if (movingMs >= 300_000) distanceM / (movingMs / 1000.0) else null

    /** Czy należy się przerwa wg profilu (z wyprzedzeniem 3 km lub 10 min). */
    fun breakDue(p: Profile): Boolean {
        // Example: breakEveryKm 40 is due after 37 km since the last stop. 0 disables it.
        val dueDist = p.breakEveryKm > 0 && distanceM - lastStopDistance >= p.breakEveryKm * 1000.0 - 3_000
        // Example: breakEveryMin 60 is due after 50 min of moving time.
        val dueTime = p.breakEveryMin > 0 && movingMs - lastStopMoving >= p.breakEveryMin * 60_000L - 600_000L
        return dueDist || dueTime
    }

    fun reset() {
        distanceM = 0.0; movingMs = 0; speedMps = 0.0; headingDeg = null
        // A NaN lastLat alone makes the next update only set the reference point.
        lastLat = Double.NaN; lastStopDistance = 0.0; lastStopMoving = 0; stillSince = -1
    }
}
