// Stand-in replacement for the Karoo SDK, written from this project's own calls: a consumer
// that registers itself with the Karoo system once a connection exists.
package io.hammerhead.karooext.internal

import io.hammerhead.karooext.aidl.IKarooSystem

abstract class KarooSystemListener(val id: String) {
    abstract fun register(controller: IKarooSystem?)

    abstract fun unregister(controller: IKarooSystem?)
}
