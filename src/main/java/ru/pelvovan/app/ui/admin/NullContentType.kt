package ru.pelvovan.app.ui.admin

/**
 * Тип содержимого позиции списка по умолчанию: всегда null.
 */
internal object NullContentType : (Any?) -> Any? {
    /**
     * Null for every item, so all positions share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
