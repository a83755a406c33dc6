package ru.pelvovan.app.ui.admin.sections

/** Текст после правки разметки и новое выделение [start]..[end]. */
data class MarkEdit(val text: String, val start: Int, val end: Int)
