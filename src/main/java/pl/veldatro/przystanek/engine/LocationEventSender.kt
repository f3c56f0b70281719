/*
 * Callback that pushes each Karoo event into a location flow's producer scope without suspending.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.OnLocationChanged

import kotlinx.coroutines.channels.ProducerScope

class LocationEventSender(
    private val scope: ProducerScope<OnLocationChanged>
) : (KarooEvent) -> Unit {
    /**
     * The cast is unchecked, so the event's type is not verified here; trySend drops the event
     * when the channel is full or closed.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(event: KarooEvent) { (scope as ProducerScope<KarooEvent>).trySend(event) }
}
