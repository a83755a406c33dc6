package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ребёнок в строке поиска клиентов. */
@Serializable
data class ClientAthlete(val id: String, val name: String = "")
