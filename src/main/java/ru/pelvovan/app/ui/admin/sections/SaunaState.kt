package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.SaunaBooking
import ru.pelvovan.app.data.remote.SaunaBusyAsk
import ru.pelvovan.app.data.remote.SaunaCalendar

/**
 * Sauna section state. The month and day defaults call today() on each construction, and month
 * keeps its first seven characters. loading starts true before anything arrives.
 */
data class SaunaState(
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
    /** Короткое уведомление. */
    val say: String? = null,
    /** Месяц сетки, YYYY-MM. */
    val month: String = today().take(7),
    /** Выбранный день (для заявок и быстрой записи в клетку). */
    val day: String = today(),
    val calendar: SaunaCalendar? = null,
    val requests: List<SaunaBooking> = emptyList(),
    val waiting: Int = 0,
    /** Форма быстрой записи (null = закрыта). */
    val form: SaunaForm? = null,
    val saving: Boolean = false,
    /** Предупреждение «уже есть встреча» (ждёт подтверждения). */
    val busyAsk: SaunaBusyAsk? = null,
    val prepayOn: Boolean = false,
    val contact: SaunaContact? = null,
)
