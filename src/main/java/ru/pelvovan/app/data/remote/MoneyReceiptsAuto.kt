/*
 * Whether automatic receipts are on; false when the key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyReceiptsAuto(
    val enabled: Boolean = false,
)
