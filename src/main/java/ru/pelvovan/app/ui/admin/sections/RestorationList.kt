package ru.pelvovan.app.ui.admin.sections

/** Lists of [SickRestorationsScreen]: by child, by group, by month. */
enum class RestorationList(val title: String) { Kids("Дети"), Groups("Группы"), Months("Месяцы") }
