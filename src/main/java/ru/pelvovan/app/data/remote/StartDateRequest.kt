/*
 * New start date with amounts per key; the map is empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateRequest(
    val date: String,
    val amounts: Map<String, Double> = emptyMap(),
)
