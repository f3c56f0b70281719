/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package pl.veldatro.przystanek.ui

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
