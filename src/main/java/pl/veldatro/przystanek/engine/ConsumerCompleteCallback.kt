/*
 * Runs an optional completion handler, or logs that completion went unhandled, and in either case
 * then removes the Karoo consumer registered under the given id.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

internal class ConsumerCompleteCallback(
    private val onComplete: (() -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String,
) : Function0<Unit> {
    override fun invoke() {
        if (onComplete != null) {
            onComplete.invoke()
        } else {
            Timber.i("KarooSystem: Unhandled complete")
        }
        service.removeConsumer(consumerId)
    }
}
