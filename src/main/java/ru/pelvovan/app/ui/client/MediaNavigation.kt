package ru.pelvovan.app.ui.client

import ru.pelvovan.app.data.remote.ApiService
import ru.pelvovan.app.data.remote.NotificationItem

/**
 * Достаёт уведомление по id из ленты (до 200 записей). При любой ошибке запроса → null.
 */
internal suspend fun ApiService.pushedNotification(id: Long?): NotificationItem? {
    if (id == null) return null
    return runCatching {
        // Only the first 200 feed entries are searched, so an id beyond them yields null.
        notifications(200).items.firstOrNull { it.id == id.toString() }
    }.getOrNull()
}
