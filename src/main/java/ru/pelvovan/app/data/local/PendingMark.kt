package ru.pelvovan.app.data.local

import kotlinx.serialization.Serializable

/** Отметка, ждущая отправки; [at] — когда поставлена (ISO-8601). */
@Serializable
data class PendingMark(
    val sessionId: String,
    val athleteId: String,
    val status: String,
    val lateMinutes: Int? = null,
    val name: String = "",
    val at: String = "",
) {
    /** Одна отметка на ребёнка в тренировке: новая заменяет прежнюю. */
    val key: String get() = "$sessionId:$athleteId"
}
