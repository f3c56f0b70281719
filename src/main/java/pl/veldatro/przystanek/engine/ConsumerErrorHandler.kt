/*
 * Error callback for a Karoo consumer: it passes the message to onError, or logs it when onError
 * is null, then removes the consumer registered under consumerId.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService

import timber.log.Timber

class ConsumerErrorHandler(
    private val onError: ((String) -> Unit)?,
    private val karoo: KarooSystemService,
    private val consumerId: String
) : (String) -> Unit {
    override fun invoke(msg: String) {
        onError?.invoke(msg) ?: Timber.i("KarooSystem: Unhandled error: $msg")
        karoo.removeConsumer(consumerId)
    }
}
