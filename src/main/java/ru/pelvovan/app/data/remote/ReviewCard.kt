package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReviewCard(
    @SerialName("review_id") val reviewId: String,
    val state: String = "",
    val rating: Int = 0,
    val text: String = "",
    @SerialName("author_name") val authorName: String = "",
    @SerialName("author_phone") val authorPhone: String? = null,
    @SerialName("athlete_name") val athleteName: String? = null,
    @SerialName("coach_name") val coachName: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    val answered: Boolean = false,
    val replied: Boolean = false,
    val reply: String? = null,
    @SerialName("replied_by_name") val repliedByName: String? = null,
)
