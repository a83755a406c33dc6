/*
 * Turns an item-to-content-type lambda into an index lookup over items, so an index outside the
 * list throws IndexOutOfBoundsException.
 */
package ru.pelvovan.app.ui.coach

class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
