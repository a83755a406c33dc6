/*
 * Decoded pool prices response where a missing current becomes 0 and missing years an empty list.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PoolPricesResponse(
    val current: Int = 0,
    val years: List<PoolPriceYear> = emptyList(),
)
