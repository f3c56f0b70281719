// Stand-in replacement for the Karoo SDK, written from this project's own calls: the service
// an extension runs as; the Karoo system binds it and calls its data types, map and actions.
package io.hammerhead.karooext.extension

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.models.MapEffect

abstract class KarooExtension(val extension: String, val extensionVersion: String) : Service() {
    open val types: List<DataTypeImpl> = emptyList()

    /**
     * A bare Binder, so binding reaches no data type, unlike the SDK's.
     */
    override fun onBind(intent: Intent?): IBinder? = Binder()

    open fun startMap(emitter: Emitter<MapEffect>) {}

    open fun onBonusAction(actionId: String) {}
}
