package ru.pelvovan.app.ui.admin.sections

import ru.pelvovan.app.data.remote.PoolWeekItem
import ru.pelvovan.app.data.remote.PoolWeekMovedAway

/** Место на сетке недели: время, вид, дорожка и занятие или перенос, что его занимает. */
data class WeekSpot(
    val startTime: String,
    val endTime: String?,
    val kind: String?,
    val lane: Int?,
    // Сколько слотов сетки занимает место.
    val span: Int = 1,
    val item: PoolWeekItem? = null,
    val away: PoolWeekMovedAway? = null,
) {
    /** Приоритет: 0 — неотменённое занятие, 1 — отменённое, 2 — без занятия. */
    val rank: Int get() = when {
        // A spot with no item ranks 2 even when away is set.
        item == null -> 2
        // Here item is known to be non-null.
        !item.canceled -> 0
        else -> 1
    }
}
