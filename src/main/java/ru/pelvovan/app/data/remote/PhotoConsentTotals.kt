package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Сколько семей ответило о съёмке и сколько детей на каждой вкладке. */
@Serializable
data class PhotoConsentTotals(
    val families: Int = 0,
    val answered: Int = 0,
    val allowed: Int = 0,
    val refused: Int = 0,
    val unasked: Int = 0,
)
