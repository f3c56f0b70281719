/*
 * Subscribes to ride state events from the Karoo system service and collects them with a
 * RideStateCollector built for the engine. collectRideState builds a callbackFlow and, inside it,
 * picks the default event params, makes a random consumer id, and builds error and completion
 * callbacks that remove that consumer. It also builds a handler that decodes JSON bundles and a
 * listener that registers the handler with the controller. The consumer stays registered until the
 * flow closes, when awaitClose removes it.
 */
package pl.veldatro.przystanek.engine

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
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
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.builtins.nullable
import timber.log.Timber

internal suspend fun collectRideState(service: KarooSystemService, engine: RideEngine) {
    val flow = callbackFlow<RideState> {
        val nextCallback = RideStateEventSender(this)
        val params = defaultEventParams(RideState::class)
        val consumerId = newConsumerId()
        val errorCallback = rideStateErrorCallback(service, consumerId)
        val completeCallback = rideStateCompleteCallback(service, consumerId)

        val handler = rideStateHandler(nextCallback, errorCallback, completeCallback)

        val listener = rideStateListener(service, params, consumerId, handler)

        // addConsumer returns the handle that awaitClose later passes to removeConsumer.
        val handle = service.addConsumer(listener)
        // awaitClose suspends the producer until the collector cancels or the channel closes, and
        // only then removes the consumer.
        awaitClose { service.removeConsumer(handle) }
    }
    // collect suspends for as long as the subscription stays open.
    flow.collect(RideStateCollector(engine))
}

private fun rideStateSender(scope: ProducerScope<RideState>): (RideState) -> Unit = {
    scope.trySend(it)
}

// Default event parameters for each known Karoo event type.
private fun defaultEventParams(eventClass: KClass<*>): KarooEventParams = when (eventClass) {
    // The when compares KClass instances exactly, so a subclass of a listed event type falls
    // through to the throwing branch.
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
    else -> throw IllegalArgumentException("No default KarooEventParams for $eventClass")
}

private fun newConsumerId(): String = UUID.randomUUID().toString()

/**
 * With a null handler, errors are only logged before the consumer is removed.
 */
private fun rideStateErrorCallback(service: KarooSystemService, consumerId: String): (String) -> Unit =
    ConsumerErrorCallback(null, service, consumerId)

/**
 * With a null handler, completion is only logged before the consumer is removed.
 */
private fun rideStateCompleteCallback(service: KarooSystemService, consumerId: String): () -> Unit =
    ConsumerCompleteCallback(null, service, consumerId)

// Decodes each event bundle and forwards it; payloads that can't be decoded are only logged.
private fun rideStateHandler(
    onNextCallback: (RideState) -> Unit,
    onErrorCallback: (String) -> Unit,
    onCompleteCallback: () -> Unit,
): IHandler = object : IHandler.Stub() {
    override fun onNext(bundle: Bundle) {
        // A missing value key gives null, and the nullable serializer turns an encoded JSON null
        // into null, so both cases reach the warning branch.
        val value = bundle.getString("value")?.let {
            defaultJson.decodeFromString(RideState.serializer().nullable, it)
        }
        if (value != null) {
            onNextCallback(value)
        } else {
            Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
        }
    }

    override fun onError(msg: String) {
        onErrorCallback(msg)
    }

    override fun onComplete() {
        onCompleteCallback()
    }
}

private fun rideStateListener(
    service: KarooSystemService,
    params: KarooEventParams,
    consumerId: String,
    handler: IHandler,
): KarooSystemListener = object : KarooSystemListener(consumerId) {
    // A null controller registers nothing.
    override fun register(controller: IKarooSystem?) {
        if (controller != null) {
            val packageName = service.packageName
            val bundle = Bundle()
            // The params go in as JSON under the value key, next to this app's package name.
            bundle.putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
            bundle.putString("package", packageName)
            // id is the consumerId passed to KarooSystemListener, so the add call here and the
            // removal in unregister use the same key.
            controller.addEventConsumer(id, bundle, handler)
        }
    }

    override fun unregister(controller: IKarooSystem?) {
        controller?.removeEventConsumer(id)
    }
}
