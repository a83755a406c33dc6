package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Событие с необязательной обложкой. */
@Serializable
data class EventItem(
    val id: String,
    val title: String,
    val details: String? = null,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String? = null,
    val price: String? = null,
    val active: Boolean = true,
    val mine: List<EventSignup> = emptyList(),
    @SerialName("cover_id") val coverId: String? = null,
    @SerialName("pay_mode") val payMode: String = "online",
)
