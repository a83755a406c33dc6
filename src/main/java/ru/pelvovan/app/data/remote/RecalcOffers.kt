/*
 * Wraps a list of RecalcOffer entries, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RecalcOffers(
    val items: List<RecalcOffer> = emptyList(),
)
