package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ответ на создание события: id созданного события и значение announced. */
@Serializable
data class EventCreated(val id: String = "", val announced: Int = 0)
