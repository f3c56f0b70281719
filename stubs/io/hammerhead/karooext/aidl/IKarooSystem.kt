// Stand-in replacement for the Karoo SDK, written from this project's own calls: the Karoo
// system as a client sees it (event consumers and effects, each carried as JSON in a Bundle).
package io.hammerhead.karooext.aidl

import android.os.Bundle

interface IKarooSystem {
    /** [options] holds the KarooEventParams as JSON under "value" and the caller under "package". */
    fun addEventConsumer(id: String, options: Bundle, handler: IHandler)

    fun removeEventConsumer(id: String)

    /** [effect] holds a KarooEffect as JSON under "value". */
    fun dispatchEffect(effect: Bundle)
}
