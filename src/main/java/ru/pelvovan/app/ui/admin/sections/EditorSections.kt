package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.Section
import ru.pelvovan.app.resources.Res
import ru.pelvovan.app.resources.ic_file_text

/** Домашний экран редактора блога: плитка «Блог». */
fun editorSections(): List<Section> = listOf(Section(BLOG_TITLE, Res.drawable.ic_file_text) { back -> BlogScreen(back) })
