/*
 * The property names here are the JSON keys themselves, so renaming one changes the wire format.
 * The last three fields are optional.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MoneyMarkRequest(
    val athlete_id: String,
    val paid: Int,
    val for_month: String,
    val method: String,
    val confirm_overlap: Boolean? = null,
    val overlap_reason: String? = null,
    val amount: Double? = null,
)
