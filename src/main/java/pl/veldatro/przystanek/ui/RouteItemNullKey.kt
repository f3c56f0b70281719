package pl.veldatro.przystanek.ui

/**
 * Returns null for every argument, whatever is passed in.
 */
class RouteItemNullKey : (Any?) -> Any? {
    @Suppress("FunctionName")
    override fun invoke(p1: Any?) = null
}
