// Stand-in replacement for the Karoo SDK, written from this project's own calls: one data field
// of an extension, with its value stream and its drawn view.
package io.hammerhead.karooext.extension

import android.content.Context
import io.hammerhead.karooext.internal.Emitter
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.ViewConfig

abstract class DataTypeImpl(val extension: String, val typeId: String) {
    val dataTypeId: String get() = "$extension/$typeId"

    open fun startStream(emitter: Emitter<StreamState>) {}

    open fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {}
}
