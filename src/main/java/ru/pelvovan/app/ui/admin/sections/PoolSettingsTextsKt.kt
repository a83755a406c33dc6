package ru.pelvovan.app.ui.admin.sections

import androidx.compose.runtime.MutableState
import ru.pelvovan.app.data.remote.PoolInfoForm
import ru.pelvovan.app.data.remote.PoolPhone
import ru.pelvovan.app.data.remote.PoolScheduleRow

private fun saveWater(vm: PoolSettingsViewModel, waterTextDelegate: MutableState<String>) {
    vm.saveWater(poolInfoPageWaterText(waterTextDelegate).trim())
}

private fun poolInfoPagePhoneNumberChanged(index: Int, phone: PoolPhone, formDelegate: MutableState<PoolInfoForm>, v: String) {
    setPoolInfoPageForm(formDelegate, poolInfoPageForm(formDelegate).copy(
        phones = poolInfoPageForm(formDelegate).phones.replaced(index, phone.copy(number = v.take(80))),
    ))
}

private fun poolInfoPagePhoneNoteChanged(index: Int, phone: PoolPhone, formDelegate: MutableState<PoolInfoForm>, v: String) {
    setPoolInfoPageForm(formDelegate, poolInfoPageForm(formDelegate).copy(
        phones = poolInfoPageForm(formDelegate).phones.replaced(index, phone.copy(note = v)),
    ))
}

private fun poolInfoPagePhoneMoved(index: Int, formDelegate: MutableState<PoolInfoForm>, d: Int) {
    setPoolInfoPageForm(formDelegate, poolInfoPageForm(formDelegate).copy(
        phones = poolInfoPageForm(formDelegate).phones.moved(index, d),
    ))
}

private fun scheduleRowEmpty(row: PoolScheduleRow): Boolean = row.days.isEmpty() && row.from.isBlank() && row.to.isBlank()

/** Оставляет до четырёх цифр и ставит двоеточие после часов. */
private fun timeText(raw: String): String {
    val d = raw.filter { it.isDigit() }.take(4)
    // "0830" becomes "08:30" and "083" becomes "08:3". Two or fewer digits stay bare.
    return if (d.length > 2) "${d.take(2)}:${d.drop(2)}" else d
}

/** «HH:MM» → сутки-минуты, либо null, если не время. 24:00 → 1440, дальше не пускаем. */
private fun clockMinutes(text: String): Int? {
    val d = text.filter { it.isDigit() }
    // Exactly four digits are needed, so "8:00" (three digits) gives null and the hour needs its
    // leading zero.
    if (d.length != 4) return null
    val h = d.take(2).toInt()
    val m = d.drop(2).toInt()
    if (h > 24 || m > 59 || (h == 24 && m != 0)) return null
    return h * 60 + m
}

/**
 * Найденные ошибки строки расписания. Пусто — строка в порядке или и так пуста.
 */
private fun scheduleProblems(row: PoolScheduleRow): ScheduleProblems {
    // A row with no days and blank times reports no problems. Once anything is filled, the row is
    // checked in full.
    if (scheduleRowEmpty(row)) return ScheduleProblems(null, null, null)
    val from = clockMinutes(row.from)
    val to = clockMinutes(row.to)
    return ScheduleProblems(
        if (row.days.isEmpty()) "Отметьте дни недели" else null,
        when {
            row.from.isBlank() -> "Укажите время"
            from == null -> "Например, 08:00"
            else -> null
        },
        when {
            row.to.isBlank() -> "Укажите время"
            to == null -> "Например, 20:00"
            // The previous branch handles a null `to`. The end is compared only when the start
            // parses. Equal times fail, and so do ranges across midnight: 22:00–02:00 is 120 ≤
            // 1320. An end of 24:00 (1440) is allowed.
            from != null && to <= from -> "Позже, чем «с»"
            else -> null
        },
    )
}
