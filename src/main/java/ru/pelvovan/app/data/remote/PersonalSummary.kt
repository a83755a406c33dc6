package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Коротко о персональных: подключена ли «Забота» и сколько записей впереди. */
@Serializable
data class PersonalSummary(
    val connected: Boolean = false,
    val upcoming: Int = 0,
)
