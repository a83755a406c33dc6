package ru.pelvovan.app.ui.admin

/**
 * Переводит индекс позиции в тип содержимого, применяя [contentType] к элементу списка.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same bounds rule: an index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
