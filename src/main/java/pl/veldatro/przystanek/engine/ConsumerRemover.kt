/*
 * Callback that removes the consumer with the given id from the Karoo service when invoked.
 */
package pl.veldatro.przystanek.engine

import io.hammerhead.karooext.KarooSystemService

class ConsumerRemover(
    private val karoo: KarooSystemService,
    private val id: String
) : () -> Unit {
    override fun invoke() { karoo.removeConsumer(id) }
}
