/*
 * Hall board for a season: its nominations and titles, both empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HallBoard(
    val season: String? = null,
    val nominations: List<Nomination> = emptyList(),
    val titles: List<HallTitle> = emptyList(),
)
