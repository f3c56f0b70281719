/*
 * Binder handler that turns Karoo event bundles into callbacks. onNext reads the "value" string
 * and decodes it as a nullable OnLocationChanged, so location events are the only kind it
 * produces. onError and onComplete pass straight through to their callbacks.
 */
package pl.veldatro.przystanek.engine

import android.os.Bundle

import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.KarooEvent
import io.hammerhead.karooext.models.OnLocationChanged

import kotlinx.serialization.builtins.nullable

import timber.log.Timber

class KarooEventHandler(
    private val onNextCallback: (KarooEvent) -> Unit,
    private val onErrorCallback: (String) -> Unit,
    private val onCompleteCallback: () -> Unit
) : IHandler.Stub() {

    override fun onNext(bundle: Bundle) {
        val event = bundle.getString("value")?.let {
            defaultJson.decodeFromString(OnLocationChanged.serializer().nullable, it)
        }
        // A missing "value" entry and a JSON null both leave event null, and such bundles are only
        // logged, not forwarded.
        if (event != null) {
            onNextCallback(event)
        } else {
            Timber.w("onNext got [${bundle.getString("value")}] in bundle but couldn't deserialize")
        }
    }

    override fun onError(msg: String) { onErrorCallback(msg) }

    override fun onComplete() { onCompleteCallback() }
}
