// Stand-in replacement for the Karoo SDK, written from this project's own calls: the emitters
// through which an extension hands values and views to the Karoo system.
package io.hammerhead.karooext.internal

import android.widget.RemoteViews
import io.hammerhead.karooext.models.UpdateGraphicConfig

interface Emitter<T> {
    fun onNext(t: T)

    /** [cancellable] runs when the Karoo system stops this emitter. */
    fun setCancellable(cancellable: () -> Unit)

    fun cancel()
}

interface ViewEmitter : Emitter<UpdateGraphicConfig> {
    fun updateView(view: RemoteViews)
}
