// Stand-in replacement for the Karoo SDK, written from this project's own calls: the app's
// connection to the Karoo system. The system is whatever IKarooSystem the host installed in
// [device] (see stubs/karoo/KarooStandIn); with none, the service never connects.
package io.hammerhead.karooext

import android.content.Context
import android.os.Bundle
import android.util.Log
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.ActiveRideProfile
import io.hammerhead.karooext.models.KarooEffect
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.OnNavigationState
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.serialization.PolymorphicSerializer

class KarooSystemService(private val context: Context) {
    @Volatile private var controller: IKarooSystem? = null
    private val listeners = ConcurrentHashMap<String, KarooSystemListener>()

    val packageName: String get() = context.packageName

    val connected: Boolean get() = controller != null

    /** Connects to the installed system, registers the waiting consumers, then reports. */
    fun connect(onConnection: ((Boolean) -> Unit)? = null) {
        // Unlike the Karoo SDK, which binds the Karoo system's service and reports through
        // onConnection only once Android delivers the binding, this takes [device] as it stands
        // and calls back before returning.
        val system = device
        controller = system
        if (system != null) listeners.values.forEach { it.register(system) }
        onConnection?.invoke(system != null)
    }

    /** Registers now when connected, else on connect; returns the listener's id. */
    fun addConsumer(listener: KarooSystemListener): String {
        listeners[listener.id] = listener
        controller?.let { listener.register(it) }
        return listener.id
    }

    fun removeConsumer(id: String) {
        listeners.remove(id)?.unregister(controller)
    }

    /** Observes events of type [T]; on error or completion the consumer is removed. */
    inline fun <reified T : KarooEvent> addConsumer(
        noinline onError: ((String) -> Unit)? = null,
        noinline onComplete: (() -> Unit)? = null,
        noinline onEvent: (T) -> Unit,
    ): String {
        val params = defaultParams(T::class)
        val id = UUID.randomUUID().toString()
        val handler = object : IHandler.Stub() {
            override fun onNext(bundle: Bundle) {
                val event = bundle.getString("value")?.let { defaultJson.decodeFromString<T?>(it) }
                if (event != null) onEvent(event) else Log.w(TAG, "onNext could not decode ${bundle.getString("value")}")
            }

            override fun onError(msg: String) {
                onError?.invoke(msg) ?: Log.i(TAG, "Unhandled error: $msg")
                removeConsumer(id)
            }

            override fun onComplete() {
                onComplete?.invoke() ?: Log.i(TAG, "Unhandled complete")
                removeConsumer(id)
            }
        }
        return addConsumer(object : KarooSystemListener(id) {
            override fun register(controller: IKarooSystem?) {
                controller?.addEventConsumer(id, paramsBundle(params), handler)
            }

            override fun unregister(controller: IKarooSystem?) {
                controller?.removeEventConsumer(id)
            }
        })
    }

    /** Sends [effect] to the system; false when not connected. */
    fun dispatch(effect: KarooEffect): Boolean {
        val system = controller ?: return false
        val json = defaultJson.encodeToString(PolymorphicSerializer(KarooEffect::class), effect)
        system.dispatchEffect(Bundle().apply { putString("value", json) })
        return true
    }

    @PublishedApi
    internal fun paramsBundle(params: KarooEventParams): Bundle = Bundle().apply {
        putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
        putString("package", packageName)
    }

    companion object {
        @PublishedApi internal const val TAG = "KarooSystem"

        /** The Karoo system that connect() finds; set by the host before the app starts. */
        @Volatile internal var device: IKarooSystem? = null

        /**
         * Only these two event types get default params here, and any other type throws, while the
         * Karoo SDK also supplies default params for its other events, such as RideState.
         */
        @PublishedApi
        internal fun defaultParams(type: KClass<*>): KarooEventParams = when (type) {
            OnNavigationState::class -> OnNavigationState.Params
            ActiveRideProfile::class -> ActiveRideProfile.Params
            else -> throw IllegalArgumentException("No default KarooEventParams for $type")
        }
    }
}
