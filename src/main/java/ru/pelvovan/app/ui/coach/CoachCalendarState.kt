package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.data.remote.CoachCalendarOverview

/** «Интеграция с другим календарём»: календарь тренера, вводимая ссылка, занятость и сообщение. */
data class CoachCalendarState(
    val loading: Boolean = false,
    val loadFailed: Boolean = false,
    val data: CoachCalendarOverview? = null,
    val url: String = "",
    val busy: Boolean = false,
    val message: String? = null,
)
