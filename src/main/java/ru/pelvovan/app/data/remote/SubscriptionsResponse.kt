/*
 * Subscription list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionsResponse(val items: List<Subscription> = emptyList())
