package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.OnNavigationState
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.callbackFlow

/**
 * Collects navigation state changes using callbackFlow.
 */
internal suspend fun collectNavigationStates(
    karooSystem: KarooSystemService,
    engine: RideEngine,
) {
    callbackFlow<OnNavigationState> {
        // trySendBlocking blocks the consumer's callback thread while the flow buffer is full, so
        // navigation events wait instead of being dropped.
        val listenerId = karooSystem.addConsumer<OnNavigationState> { event ->
            trySendBlocking(event)
        }
        // Unregister the consumer once the flow is closed or cancelled
        awaitClose {
            karooSystem.removeConsumer(listenerId)
        }
    }.collect(NavigationCollector(engine))
}
