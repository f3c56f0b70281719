package pl.veldatro.przystanek.ui

// Maps a list index to the content type of the item at that index.
internal class MapsScreenItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException unless index is within items' bounds.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
