/*
 * Unread notification count, zero when count is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsUnreadCountResponse(val count: Int = 0)
