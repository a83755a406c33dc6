/*
 * Immutable billing credit record, encoded and decoded with kotlinx serialization.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding needs all four keys.
 */
@Serializable
data class BillingCredit(
    val id: String,
    val lessons: Int,
    val amount: Double,
    val status: String,
)
