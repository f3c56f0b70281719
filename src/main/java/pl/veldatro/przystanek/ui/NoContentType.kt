/*
 * A per-item content-type function that always returns null, whatever the item.
 */
package pl.veldatro.przystanek.ui

internal object NoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
