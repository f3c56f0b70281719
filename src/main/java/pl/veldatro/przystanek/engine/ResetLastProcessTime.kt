package pl.veldatro.przystanek.engine

import pl.veldatro.przystanek.core.AppSettings

/**
 * Resets the last-process time so the next location update is processed immediately.
 */
internal fun resetLastProcessTime(
    engine: RideEngine,
    settings: AppSettings,
) {
    // Zero marks nothing as processed yet, so the next location update is handled immediately.
    engine.lastProcessT = 0
}
