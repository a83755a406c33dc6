/*
 * Notifications list, empty when items is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsResponse(val items: List<NotificationItem> = emptyList())
