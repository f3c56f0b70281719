package pl.veldatro.przystanek.ui

/** Index-based `contentType` of a lazy `items` call: the content type of the item at an index. */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the items list throws IndexOutOfBoundsException from this lookup.
        return contentType.invoke(items[index])
    }
}
