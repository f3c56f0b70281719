/*
 * Hands each collected navigation event to the ride engine, one call per event.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.OnNavigationState

import kotlinx.coroutines.flow.FlowCollector

internal class NavigationCollector(
    private val engine: RideEngine,
) : FlowCollector<OnNavigationState> {
    override suspend fun emit(value: OnNavigationState) {
        // Only the event's state is passed on; its other fields are dropped.
        engine.onNavigation(value.state)
    }
}
