package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SickDecisionsResponse(
    val period: String = "",
    val queue: SickQueue = SickQueue(),
    val restorations: SickRestorations = SickRestorations(),
    val groups: List<SickGroup> = emptyList(),
)
