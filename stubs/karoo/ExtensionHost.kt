// Part of the Karoo system stand-in (see KarooStandIn): the device's side of a bound extension.
// It starts each data type's stream and view and the map overlay with emitters that keep what
// they receive, passes on bonus actions, and cancels the emitters when stopped.
package stubs.karoo

import android.widget.RemoteViews
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.MapEffect
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import java.util.concurrent.CopyOnWriteArrayList

class ExtensionHost(val extension: KarooExtension, config: ViewConfig) {
    /** Keeps every value emitted until cancelled. */
    open class Kept<T> : Emitter<T> {
        val values: MutableList<T> = CopyOnWriteArrayList()
        @Volatile private var cancellable: (() -> Unit)? = null
        @Volatile var cancelled = false
            private set

        override fun onNext(t: T) {
            if (!cancelled) values += t
        }

        override fun setCancellable(cancellable: () -> Unit) {
            this.cancellable = cancellable
        }

        override fun cancel() {
            if (cancelled) return
            cancelled = true
            cancellable?.invoke()
        }
    }

    /** Keeps the graphic configs and the last view drawn. */
    class KeptView : Kept<UpdateGraphicConfig>(), ViewEmitter {
        @Volatile var view: RemoteViews? = null
            private set

        override fun updateView(view: RemoteViews) {
            if (!cancelled) this.view = view
        }
    }

    /** By dataTypeId. */
    val streams: Map<String, Kept<StreamState>> = extension.types.associate { it.dataTypeId to Kept() }
    val views: Map<String, KeptView> = extension.types.associate { it.dataTypeId to KeptView() }
    val map = Kept<MapEffect>()

    init {
        for (type in extension.types) {
            type.startStream(streams.getValue(type.dataTypeId))
            type.startView(extension, config, views.getValue(type.dataTypeId))
        }
        extension.startMap(map)
    }

    fun bonusAction(actionId: String) = extension.onBonusAction(actionId)

    fun stop() {
        (streams.values + views.values + map).forEach { it.cancel() }
    }
}
