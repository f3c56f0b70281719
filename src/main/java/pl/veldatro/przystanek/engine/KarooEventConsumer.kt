/*
 * Listener that subscribes an IHandler to the Karoo events described by params, under the id
 * passed to KarooSystemListener; register and unregister do nothing when the controller is null.
 */
package pl.veldatro.przystanek.engine

import android.os.Bundle

import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.KarooEventParams

class KarooEventConsumer(
    consumerId: String,
    private val params: KarooEventParams,
    private val karoo: KarooSystemService,
    private val consumer: IHandler
) : KarooSystemListener(consumerId) {
    override fun register(controller: IKarooSystem?) {
        // The bundle carries params as JSON under "value" and karoo's packageName under "package";
        // matching events are then delivered to consumer.
        controller?.addEventConsumer(id, Bundle().apply {
            putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
            putString("package", karoo.packageName)
        }, consumer)
    }

    override fun unregister(controller: IKarooSystem?) {
        controller?.removeEventConsumer(id)
    }
}
