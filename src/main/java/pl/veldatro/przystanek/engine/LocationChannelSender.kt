/*
 * FlowCollector that forwards each collected location into a channel; send suspends while the
 * channel has no room, which holds back the upstream flow.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.OnLocationChanged

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class LocationChannelSender(
    private val locations: Channel<OnLocationChanged>
) : FlowCollector<OnLocationChanged> {
    override suspend fun emit(value: OnLocationChanged) { locations.send(value) }
}
