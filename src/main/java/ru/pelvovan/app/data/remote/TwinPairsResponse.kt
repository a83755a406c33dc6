/*
 * Twin pair list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TwinPairsResponse(
    val items: List<TwinPair> = emptyList(),
)
