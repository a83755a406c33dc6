package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/** Непрочитанные уведомления: только число. */
suspend fun ApiService.unreadNotifications(): Int = getNotificationsUnreadCount().count

/** Очистить историю ребёнка: посещения, абонементы, справки. */
suspend fun ApiService.clearAthleteHistory(athleteId: String): HistoryCleared =
    client.delete("staff/athletes/$athleteId/history").body()

/** Перенести ребёнка к другому родителю. */
suspend fun ApiService.changeAthleteOwner(athleteId: String, userId: String): HttpResponse =
    client.post("staff/athletes/$athleteId/owner") { setBody(mapOf("user_id" to userId)) }

/** Сбросить пароль пользователя; в ответе — временный пароль. */
suspend fun ApiService.resetUserPassword(userId: String): PasswordReset =
    client.post("staff/users/$userId/password-reset").body()

/** Таблица групп в CSV. */
suspend fun ApiService.groupsCsv(): ByteArray = client.get("groups/csv").body()

/** Предпросмотр пересчёта по больничному. */
suspend fun ApiService.certificatePreview(id: String): CertPreview = client.get("certificates/$id/preview").body()
