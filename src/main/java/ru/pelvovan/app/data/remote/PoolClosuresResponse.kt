/*
 * Closure list plus a reasons map of string keys to string values, both empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolClosuresResponse(
    val items: List<PoolClosure> = emptyList(),
    val reasons: Map<String, String> = emptyMap(),
)
