/*
 * Holds the manual booking form's inputs as plain strings, and a null id means a new booking.
 */
package ru.pelvovan.app.ui.coach

import ru.pelvovan.app.core.design.formatTime
import ru.pelvovan.app.core.design.phoneDigits
import ru.pelvovan.app.core.design.poolDate
import ru.pelvovan.app.core.design.today
import ru.pelvovan.app.data.remote.PersonalBooking

// Поля формы ручной записи.

internal data class ManualForm(
    val id: String? = null,      // null = создание, иначе редактирование
    val date: String = today(),
    val start: String = "",
    val end: String = "",
    val endTouched: Boolean = false,
    val name: String = "",
    val people: String = "1",
    val phone: String = "",
    val note: String = "",
) {
    /**
     * Builds an edit form from a personal booking, using its extId as the id. A missing date falls
     * back to today and a missing head count to "1", while null name, phone and note become empty
     * strings. The end field starts marked as touched.
     */
    companion object {
        /** Предзаполнение формы редактирования из ручной брони. */
        fun of(r: PersonalBooking) = ManualForm(
            id = r.extId,
            date = poolDate(r.startsAt) ?: today(),
            start = formatTime(r.startsAt),
            end = formatTime(r.endsAt),
            endTouched = true,
            name = r.clientName.orEmpty(),
            people = (r.people ?: 1).toString(),
            phone = phoneDigits(r.phone.orEmpty()),
            note = r.note.orEmpty(),
        )
    }
}
