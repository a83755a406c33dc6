package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.PoolWeekResponse

/** Панель «Дорожки на день»: открыта ли (null — ещё неизвестно), день, неделя, выделенное занятие. */
data class PoolWeekState(
    val open: Boolean? = null,
    val day: String = "",
    val week: PoolWeekResponse? = null,
    val focus: String? = null,
    val wholeWeek: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
