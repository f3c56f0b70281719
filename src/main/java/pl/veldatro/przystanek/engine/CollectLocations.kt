/*
 * Forwards each location received from the channel to the engine as latitude and longitude, and
 * returns only when the channel is closed.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.OnLocationChanged
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import timber.log.Timber

/**
 * Collects location updates from the channel and forwards to the engine.
 */
internal suspend fun collectLocations(
    locationChannel: Channel<OnLocationChanged>,
    engine: RideEngine,
) {
    locationChannel.receiveAsFlow().collect { location ->
        try {
            engine.onLocation(location.lat, location.lng)
        } catch (e: Exception) {
            // Catching here keeps one failed position from ending the collection, so later updates
            // still reach the engine.
            Timber.e(e, "Błąd przetwarzania pozycji")
        }
    }
}
