package ru.pelvovan.app.ui.admin.sections

/** Раздел блога: «Новости» или «Статьи». */
enum class BlogPart(val title: String) {
    News("Новости"),
    Articles("Статьи"),
}
