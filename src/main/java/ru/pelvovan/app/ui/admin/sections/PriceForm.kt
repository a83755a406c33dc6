/*
 * Holds five price values as strings, each empty unless given.
 */
package ru.pelvovan.app.ui.admin.sections

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills any missing field with its empty-string default.
 */
@Serializable
internal data class PriceForm(
    val first: String = "",
    val other: String = "",
    val single: String = "",
    val singleAdult: String = "",
    val personal: String = "",
)
