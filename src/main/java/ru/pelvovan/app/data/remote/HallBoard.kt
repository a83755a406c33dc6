package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Доска зала славы за сезон. */
@Serializable
data class HallBoard(
    val season: String,
    val seasons: List<String> = emptyList(),
    val nominations: List<HallNomination> = emptyList(),
    val titles: List<HallTitle> = emptyList(),
)
