/*
 * Key function that returns null for every argument and ignores its input.
 */
package ru.pelvovan.app.ui.coach

object NoItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
