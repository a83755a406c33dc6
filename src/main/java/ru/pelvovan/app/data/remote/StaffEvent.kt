/*
 * Holds one staff event decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * Kotlin properties.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, title and startsOn lack defaults, so they are required; any other key may be absent and
 * then takes its default.
 */
@Serializable
data class StaffEvent(
    val id: String,
    val title: String,
    val details: String? = null,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String? = null,
    val price: String? = null,
    val active: Boolean = true,
    val signed: Int = 0,
    val paid: Int = 0,
    @SerialName("cover_id") val coverId: String? = null,
    @SerialName("on_site") val onSite: Boolean = false,
    @SerialName("pay_mode") val payMode: String = "online",
)
