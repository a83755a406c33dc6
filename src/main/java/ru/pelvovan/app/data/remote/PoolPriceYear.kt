/*
 * Prices for one school year.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * first_child and other_children default to 0.0, while single, single_adult and personal are
 * nullable, so an unset price stays null rather than zero; saved defaults to false and the
 * updated_* fields stay null until sent.
 */
@Serializable
data class PoolPriceYear(
    @SerialName("school_year") val schoolYear: Int = 0,
    val label: String = "",
    @SerialName("first_child") val firstChild: Double = 0.0,
    @SerialName("other_children") val otherChildren: Double = 0.0,
    val single: Double? = null,
    @SerialName("single_adult") val singleAdult: Double? = null,
    val personal: Double? = null,
    val saved: Boolean = false,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("updated_by") val updatedBy: String? = null,
)
