/*
 * A per-item key function that always returns null, whatever the item.
 */
package pl.veldatro.przystanek.ui

internal object NoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
