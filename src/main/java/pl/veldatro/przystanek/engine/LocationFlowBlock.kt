/*
 * Producer block for a callbackFlow of location updates. consume picks the default subscription
 * params and registers a KarooEventConsumer whose handler routes events into this scope through
 * LocationEventSender. It then suspends in awaitClose until the flow closes, and unregisters
 * afterwards. The error and completion handlers are given null callbacks, so service errors and
 * completion are only logged before the consumer is removed.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.ActiveRidePage
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.Bikes
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.Lap
import io.hammerhead.karooext.models.OnGlobalPOIs
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnMapZoomLevel
import io.hammerhead.karooext.models.OnNavigationState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.SavedDevices
import io.hammerhead.karooext.models.UserProfile

import java.util.UUID

import kotlin.reflect.KClass

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class LocationFlowBlock(
    private val karoo: KarooSystemService
) {
    suspend fun ProducerScope<OnLocationChanged>.consume() {
        val onEvent = LocationEventSender(this)
        // Default subscription params for the consumed event type
        val eventClass: KClass<*> = OnLocationChanged::class
        // eventClass is fixed to OnLocationChanged, so this when yields OnLocationChanged.Params;
        // the else branch is reached only if eventClass is set to a class not listed here.
        val params: KarooEventParams = when (eventClass) {
            RideState::class -> RideState.Params
            Lap::class -> Lap.Params
            UserProfile::class -> UserProfile.Params
            OnLocationChanged::class -> OnLocationChanged.Params
            OnGlobalPOIs::class -> OnGlobalPOIs.Params
            OnNavigationState::class -> OnNavigationState.Params
            OnMapZoomLevel::class -> OnMapZoomLevel.Params
            SavedDevices::class -> SavedDevices.Params
            Bikes::class -> Bikes.Params
            ActiveRideProfile::class -> ActiveRideProfile.Params
            ActiveRidePage::class -> ActiveRidePage.Params
            else -> throw IllegalArgumentException("No default KarooEventParams for ${OnLocationChanged::class}")
        }
        // The same random id names the consumer and both handlers, so an error or a completion
        // removes the consumer registered under that id.
        val consumerId = UUID.randomUUID().toString()
        val handler = KarooEventHandler(
            onEvent,
            ConsumerErrorHandler(null, karoo, consumerId),
            ConsumerCompleteHandler(null, karoo, consumerId)
        )
        val listenerId = karoo.addConsumer(KarooEventConsumer(consumerId, params, karoo, handler))
        // ConsumerRemover runs once the flow's collector is cancelled or the channel closes, and
        // it unregisters using the id that addConsumer returned.
        awaitClose(ConsumerRemover(karoo, listenerId))
    }
}
