/*
 * Forwards each KarooEvent into the channel of a producer of ActiveRideProfile values, so an
 * instance can act as an event callback feeding that producer. The scope is cast so it accepts any
 * KarooEvent.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.KarooEvent
import kotlinx.coroutines.channels.ProducerScope

internal class ActiveRideProfileEventSender(private val scope: ProducerScope<ActiveRideProfile>) : Function1<KarooEvent, Unit> {
    /**
     * The cast is unchecked under erasure; trySend drops events when the channel is full or
     * closed.
     */
    override fun invoke(event: KarooEvent) {
        @Suppress("UNCHECKED_CAST")
        (scope as ProducerScope<KarooEvent>).trySend(event)
    }
}
