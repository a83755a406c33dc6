package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/** Пояснение полученной дорожки после удачного перевода — или null, если дорожка не менялась. */
fun MoveSessionResponse.laneNote(): String? {
    if (!laneChanged) return null
    val now = lane ?: return null
    // Without laneFrom, the note says the new lane was free.
    return laneFrom?.let { "Дорожка $now: дорожка $it в это время занята другой группой." }
        ?: "Дорожка $now — свободная в это время."
}

/**
 * The server's started flag wins; startsAt is only compared when the flag is null, and an
 * unparseable value counts as not started.
 */
fun Session.hasStarted(): Boolean =
    started ?: runCatching { Instant.parse(startsAt) <= Clock.System.now() }.getOrDefault(false)

/** Перенос тренировки на новое время; пустая причина не отправляется. `POST sessions/:id/move`. */
suspend fun ApiService.moveSession(id: String, startsAt: String, reason: String) =
    client.post("sessions/$id/move") {
        setBody(MoveSessionRequest(startsAt, reason.trim().ifBlank { null }))
    }.body<MoveSessionResponse>()

/** Возврат тренировки в расписание. `POST sessions/:id/restore`. */
suspend fun ApiService.restoreSession(id: String): RestoreSessionResponse =
    client.post("sessions/$id/restore").body()

/**
 * Слот в таймзоне бассейна как ISO-момент; null при сбое разбора даты или времени.
 */
fun poolInstant(date: String, time: String): String? = runCatching {
    // "09:30" gives h=9, min=30; parts past the second are ignored, and fewer than two parts
    // throws, which returns null.
    val (h, min) = time.split(':').map { it.trim().toInt() }
    // take(10) keeps only the yyyy-MM-dd prefix, so a full timestamp is also accepted.
    LocalDate.parse(date.take(10)).atTime(h, min).toInstant(TimeZone.of("Asia/Novosibirsk")).toString()
}.getOrNull()

suspend fun ApiService.poolSchedule(): PoolScheduleResponse =
    client.get("dashboard/pool-schedule").body()

suspend fun ApiService.addSlotInCell(groupId: String, body: SlotRequest?): CellSlotResponse =
    client.post("groups/$groupId/slots") { setBody(body) }.body()

/** Долгий запрос — собственный таймаут на этот вызов. */
suspend fun ApiService.poolSchedulePdf(): ByteArray =
    client.get("dashboard/pool-schedule.pdf") { timeout { requestTimeoutMillis = 180_000 } }.body()

/**
 * Данные экрана «Расписание». Расписание обязательно; сбой загрузки групп или коучей
 * не роняет результат, а отмечается флагом.
 */
suspend fun ApiService.poolBoard(): PoolBoard = coroutineScope {
    // If the schedule request fails, the exception leaves coroutineScope and cancels the other two
    // requests; the groups and coaches failures are captured in a Result instead.
    val schedule = async { poolSchedule() }
    val groups = async { runCatching { groups().items.filter { it.active } } }
    val coaches = async { runCatching { staff().items.filter { "coach" in it.roles } } }
    val groupsResult = groups.await()
    val coachesResult = coaches.await()
    PoolBoard(
        schedule = schedule.await(),
        groups = groupsResult.getOrDefault(emptyList()),
        coaches = coachesResult.getOrDefault(emptyList()),
        groupsFailed = groupsResult.isFailure,
        coachesFailed = coachesResult.isFailure,
    )
}
