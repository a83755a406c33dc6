package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Данные формы события.
 * [coverId] — id загруженной обложки.
 */
@Serializable
data class EventForm(
    val title: String,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String? = null,
    val price: Int? = null,
    val details: String? = null,
    val active: Boolean? = null,
    @SerialName("cover_id") val coverId: String? = null,
    @SerialName("on_site") val onSite: Boolean? = null,
    @SerialName("pay_mode") val payMode: String? = null,
)
