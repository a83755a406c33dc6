package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Отметка просмотра: имя и где именно — в приложении ([app]) и/или на сайте ([site]).
 */
@Serializable
data class StaffSeen(
    val name: String = "",
    val app: Boolean = false,
    val site: Boolean = false,
)
