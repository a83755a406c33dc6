package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Ссылка-подписка на тренировки тренера; [lastReadAt] — когда её последний раз читал другой календарь. */
@Serializable
data class CoachCalendarLink(
    val url: String,
    @SerialName("last_read_at") val lastReadAt: String? = null,
)
