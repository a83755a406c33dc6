/*
 * Clears either every notification or only the read ones through the API, then updates the local
 * state and reloads the list. A full clear empties the list. A read-only clear keeps the unread
 * entries and reports the removed count. Any failure is stored as an error message instead.
 */
package ru.pelvovan.app.ui.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import ru.pelvovan.app.core.design.plural
import ru.pelvovan.app.data.remote.userMessage

internal class ClearNotificationsBlock(
    private val all: Boolean,
    private val model: ClientViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A full clear reports no count, so -1 stands in for it.
        runCatching { if (all) { model.api.clearNotifications(); -1 } else model.api.clearReadNotifications().removed }
            .onSuccess { removed ->
                model._state.update {
                    // A partial clear keeps only entries whose readAt is null. The notice uses the
                    // server's removed count; for example, 0 gives the "none were read" text.
                    it.copy(
                        notifications = if (all) emptyList() else it.notifications.filter { n -> n.readAt == null },
                        notice = if (all) "Сообщения удалены." else if (removed > 0) "Удалено: ${plural(removed, "сообщение", "сообщения", "сообщений")}." else "Прочитанных не было.",
                    )
                }
                // After the local update, the list is refreshed from the server.
                model.loadNotifications()
            }
            .onFailure { model._state.update { s -> s.copy(error = userMessage(it)) } }
    }
}
