package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Другой вопрос, который мог иметься в виду: [label] на кнопке, [q] — что спросить. */
@Serializable
data class AnswerAsk(
    val label: String = "",
    val q: String? = null,
)
