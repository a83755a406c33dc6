package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AnswerAction(
    val label: String = "",
    val target: SearchTarget = SearchTarget(),
)
