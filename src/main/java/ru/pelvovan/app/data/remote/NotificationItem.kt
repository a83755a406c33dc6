package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationItem(
    val id: String,
    val type: String = "",
    val title: String = "",
    val body: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("read_at") val readAt: String? = null,
    val data: Map<String, String> = emptyMap(),
    val review: ReviewCard? = null,
    @SerialName("renamed_athlete_id") val renamedAthleteId: String? = null,
    @SerialName("answerable_review_id") val answerableReviewId: String? = null,
    @SerialName("attachment_id") val attachmentId: String? = null,
    @SerialName("qr_attachment_id") val qrAttachmentId: String? = null,
)
