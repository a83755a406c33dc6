package ru.pelvovan.app.ui.admin

/**
 * Переводит индекс позиции в ключ, применяя [key] к элементу списка по этому индексу.
 */
internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException from the list lookup.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
