/*
 * One stateless object serves as the content-type function for every lazy list, instead of a new
 * lambda per call.
 */
package pl.veldatro.przystanek.ui

/** Default `contentType = { null }` of a lazy `items` call, as one shared object. */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        // Returning null for every item gives all items one shared content type.
        return null
    }
}
