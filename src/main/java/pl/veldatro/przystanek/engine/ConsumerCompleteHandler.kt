/*
 * Completion callback for a Karoo consumer: it runs onComplete, or logs when onComplete is null,
 * then removes the consumer registered under consumerId.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService

import timber.log.Timber

class ConsumerCompleteHandler(
    private val onComplete: (() -> Unit)?,
    private val karoo: KarooSystemService,
    private val consumerId: String
) : () -> Unit {
    override fun invoke() {
        onComplete?.invoke() ?: Timber.i("KarooSystem: Unhandled complete")
        karoo.removeConsumer(consumerId)
    }
}
