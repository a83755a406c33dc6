package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Персональные тренировки тренера; [remote] — записи идут из подключённой «Заботы». */
@Serializable
data class PersonalOverview(
    val remote: Boolean = false,
    val bookings: List<PersonalBooking> = emptyList(),
)
