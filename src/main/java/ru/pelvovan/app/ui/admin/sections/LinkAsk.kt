package ru.pelvovan.app.ui.admin.sections

/** Запрос ссылки: какой кусок текста [start]..[end] ею заменить и подпись для диалога. */
internal data class LinkAsk(val start: Int, val end: Int, val label: String)
