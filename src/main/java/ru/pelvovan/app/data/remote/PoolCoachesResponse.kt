/*
 * Coach rows plus a specializations map of string keys to strings, both empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolCoachesResponse(
    val items: List<PoolCoachRow> = emptyList(),
    val specializations: Map<String, String> = emptyMap(),
)
