package ru.pelvovan.app.ui.admin.sections

/** Черновик формы быстрой записи из клеток сетки. */
data class SaunaForm(
    val roomId: String = "",
    val day: String = "",
    val timeFrom: String = "18:00",
    val hours: Int = 2,
    val adults: String = "2",
    val kids: String = "0",
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val comment: String = "",
    val every: String = "",
    val until: String = "",
    /** dow 1=Пн…7=Вс. */
    val weekdays: Set<Int> = emptySet(),
)
