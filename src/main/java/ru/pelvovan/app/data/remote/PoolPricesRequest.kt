/*
 * Pool prices sent as a request body, with @SerialName mapping the snake_case JSON keys to these
 * Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * singleAdult is a raw JsonElement, so its JSON shape is not fixed by this type.
 */
@Serializable
data class PoolPricesRequest(
    @SerialName("first_child")
    val firstChild: Double,
    @SerialName("other_children")
    val otherChildren: Double,
    val single: Double? = null,
    @SerialName("single_adult")
    val singleAdult: JsonElement,
    val personal: Double? = null,
)
