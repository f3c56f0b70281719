/*
 * Collects Karoo location updates into a shared channel. run builds a callbackFlow whose producer
 * subscribes through LocationFlowBlock, then collects it with LocationChannelSender, suspending
 * until the flow ends or the calling coroutine is cancelled.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.OnLocationChanged

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.callbackFlow

internal class LocationCollectJob(
    private val karoo: KarooSystemService,
    private val locations: Channel<OnLocationChanged>
) {
    suspend fun run() {
        val locationFlow = callbackFlow<OnLocationChanged> {
            with(LocationFlowBlock(karoo)) { consume() }
        }
        locationFlow.collect(LocationChannelSender(locations))
    }
}
