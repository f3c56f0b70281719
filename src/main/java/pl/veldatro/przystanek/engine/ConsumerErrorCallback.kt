/*
 * Forwards a Karoo consumer error to an optional handler, or logs it when none is given, and in
 * either case then removes the consumer registered under the given id.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

internal class ConsumerErrorCallback(
    private val onError: ((String) -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String,
) : Function1<String, Unit> {
    override fun invoke(error: String) {
        if (onError != null) {
            onError.invoke(error)
        } else {
            Timber.i("KarooSystem: Unhandled error: $error")
        }
        service.removeConsumer(consumerId)
    }
}
