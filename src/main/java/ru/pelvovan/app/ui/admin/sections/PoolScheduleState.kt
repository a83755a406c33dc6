package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.ViewedFile
import ru.pelvovan.app.data.remote.Group
import ru.pelvovan.app.data.remote.PoolScheduleItem
import ru.pelvovan.app.data.remote.StaffMember

/** «Расписание чаши»: недельная сетка, выбранный день, группы и тренеры для ячейки, PDF. */
data class PoolScheduleState(
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val items: List<PoolScheduleItem> = emptyList(),
    val lanes: Int = 4,
    val weekday: Int = todayWeekday(),
    val groups: List<Group> = emptyList(),
    val coaches: List<StaffMember> = emptyList(),
    val groupsFailed: Boolean = false,
    val coachesFailed: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val pdf: ViewedFile? = null,
)
