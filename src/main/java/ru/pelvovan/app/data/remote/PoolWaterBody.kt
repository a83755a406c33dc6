package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса: только temp_c. */
@Serializable
data class PoolWaterBody(
    @SerialName("temp_c") val tempC: String,
)
