package ru.pelvovan.app.ui.admin.sections

/** Замена [start]..[end] исходного текста на [with]; [selStart]..[selEnd] — выделение в новом тексте. */
internal data class MarkChange(val start: Int, val end: Int, val with: String, val selStart: Int, val selEnd: Int)
