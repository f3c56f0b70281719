package pl.veldatro.przystanek.ui

/** Index-based `key` of a lazy `items` call: the key of the item at an index. */
class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Lazy lists need distinct keys, so key must map different items to different values.
        return key.invoke(items[index])
    }
}
