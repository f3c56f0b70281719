package pl.veldatro.przystanek.engine

/**
 * Updates the internal POI data version, clears the free-point cache key,
 * resets the last-process time, and recomputes the plan.
 */
internal fun updateDataVersion(
    engine: RideEngine,
    newVersion: Int,
) {
    engine.dataVersion = newVersion
    engine.freeCacheKey = null
    engine.lastProcessT = 0
    // Runs last so recomputePlan already sees the new version and the cleared cache key.
    engine.recomputePlan()
}
