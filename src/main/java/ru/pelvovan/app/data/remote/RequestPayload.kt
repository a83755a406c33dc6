package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Данные заявки, зависящие от её вида (период спора по квитанции, сумма, телефон, год рождения). */
@Serializable
data class RequestPayload(
    val period: String? = null,
    val amount: String? = null,
    val phone: String? = null,
    @SerialName("birth_year") val birthYear: Int? = null,
)
