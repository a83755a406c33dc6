/*
 * Two possible twin records under one key, with a strong flag.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TwinPair(
    val key: String,
    val a: TwinCandidate,
    val b: TwinCandidate,
    val strong: Boolean = false,
)
