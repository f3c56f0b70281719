// Stand-in replacement for the Karoo SDK, written from this project's own calls: the callback
// through which the Karoo system hands events (JSON under "value" in a Bundle) to a consumer.
package io.hammerhead.karooext.aidl

import android.os.Bundle

/**
 * Its Stub is no Binder, unlike AIDL's.
 */
interface IHandler {
    fun onNext(bundle: Bundle)

    fun onError(msg: String)

    fun onComplete()

    /** Base class for handlers, as an AIDL interface offers it. */
    abstract class Stub : IHandler
}
