package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class PoolPriceYear(
    @SerialName("school_year") val schoolYear: String = "",
    @SerialName("first_child") val firstChild: Double = 0.0,
    @SerialName("other_children") val otherChildren: Double = 0.0,
    val single: Double? = null,
    @SerialName("single_adult") val singleAdult: JsonElement? = null,
    val personal: Double? = null,
)
