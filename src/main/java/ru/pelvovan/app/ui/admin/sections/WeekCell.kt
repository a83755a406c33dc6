package ru.pelvovan.app.ui.admin.sections

/** Нажатая клетка недельной сетки: день, начало строки, дорожка и что в ней стоит. */
data class WeekCell(
    val date: String,
    val from: String,
    val lane: Int,
    val here: List<WeekSpot>,
)
