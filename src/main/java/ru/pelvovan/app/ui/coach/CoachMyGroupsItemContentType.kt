/*
 * Maps a list index to its item's content type using the given function.
 */
package ru.pelvovan.app.ui.coach

class CoachMyGroupsItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
