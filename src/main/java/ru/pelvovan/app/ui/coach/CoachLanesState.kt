package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.PoolLanesResponse

/** «Расписание чаши»: выбранный день, его сетка дорожек, загрузка и ошибка. */
data class CoachLanesState(
    val day: String = today(),
    val data: PoolLanesResponse? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
