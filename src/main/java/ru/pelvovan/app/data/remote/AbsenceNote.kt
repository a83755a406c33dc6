package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сообщение тренера о пропуске: кто, когда и что написал (без текста — «тоже сообщает»). */
@Serializable
data class AbsenceNote(
    @SerialName("by_name") val byName: String? = null,
    val at: String? = null,
    val text: String? = null,
)
