package ru.pelvovan.app.data.remote

import io.ktor.client.plugins.ResponseException

/**
 * Тренерский «входящий»: предупреждения о посещении — уведомления с
 * `type=attendance_warning`, привязанные к записи (`bookingId`) и занятию (`sessionId`).
 *
 * Фильтруем и группируем их на клиенте.
 */

/** Список предупреждений тренера (опц. только по занятиям [sessionIds]) — от свежих к ранним, по записи один. */
suspend fun ApiService.attendanceWarnings(sessionIds: Set<String> = emptySet()): List<CoachWarning> {
    // Only these 200 notifications are searched.
    val items = notifications(200).items
        .filter {
            it.data?.get("type") == "attendance_warning" &&
                (sessionIds.isEmpty() || it.data?.get("sessionId") in sessionIds)
        }
    // Несколько уведомлений по одной записи — объединяем их id,
    // чтобы при сдаче закрывались все.
    val ids = items.groupBy({ it.data?.get("bookingId") }, { it.id })
    // Runs after the descending sort, so only the highest-id notification per booking is kept.
    // Those without bookingId are all kept.
    val seenBooking = HashSet<String>()
    return items.sortedByDescending { it.id }
        .filter { val booking = it.data?.get("bookingId"); booking == null || seenBooking.add(booking) }
        // Если последнее (по id) событие по записи — отмена, предупреждения нет.
        // Без [kind] распознаём отмену и опоздание по тексту body.
        .filter {
            // Runs after dedup, so an "unwarn" as a booking's latest event hides that booking
            // entirely.
            when (it.data?.get("kind")) {
                "unwarn" -> false
                null -> !it.body.contains("не опоздает") && !it.body.contains("всё-таки придёт")
                else -> true
            }
        }
        .map {
            CoachWarning(
                notificationId = it.id,
                sessionId = it.data?.get("sessionId"),
                body = it.body,
                late = it.data?.get("kind")?.let { k -> k == "late" } ?: it.body.contains("опозда"),
                notificationIds = it.data?.get("bookingId")?.let { b -> ids[b] } ?: listOf(it.id),
            )
        }
}

/**
 * Сдать предупреждения — по каждой пачке своих notification-id. 404 — не ошибка.
 */
suspend fun ApiService.removeAttendanceWarnings(warnings: Collection<CoachWarning>) {
    warnings.flatMap { it.notificationIds }.distinct().forEach { id ->
        try {
            removeNotification(id.toString())
        } catch (e: ResponseException) {
            // Only 404 is ignored. Any other error stops removal of the remaining ids.
            if (e.response.status.value != 404) throw e
        }
    }
}
