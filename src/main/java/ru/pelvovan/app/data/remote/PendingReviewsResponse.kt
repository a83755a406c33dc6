/*
 * Pending review cards, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PendingReviewsResponse(val items: List<ReviewCard> = emptyList())
