/*
 * Pushes each Karoo event into a ride-state producer scope with trySend, without checking its
 * type, and drops it when the channel cannot accept it.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.RideState

import kotlinx.coroutines.channels.ProducerScope

class RideStateEventSender(
    private val scope: ProducerScope<RideState>
) : (KarooEvent) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(event: KarooEvent) { (scope as ProducerScope<KarooEvent>).trySend(event) }
}
