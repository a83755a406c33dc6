package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Терпимый разбор ответов первого месяца: неизвестные поля игнорируются,
 * null-значения не пишутся явно (explicit nulls off).
 */
private val firstMonthJson = Json {
    // Needed because both decodes read the same approve response: each target type must skip the
    // other's fields.
    ignoreUnknownKeys = true
    // When decoding, a nullable field missing from the JSON becomes null instead of failing the
    // decode.
    explicitNulls = false
}

/**
 * Расчёт первого месяца по заявке.
 * Все query-параметры опциональны и отправляются только если заданы и не пусты
 * (никаких `key=null`).
 */
suspend fun ApiService.requestFirstMonth(
    id: String,
    familyUserId: String? = null,
    start: String? = null,
    groupId: String? = null,
): FirstMonthFacts = client.get("requests/$id/first-month") {
    // Blank strings are dropped like null, so an empty form field never sends `family_user_id=`.
    familyUserId?.takeIf { it.isNotBlank() }?.let { parameter("family_user_id", it) }
    start?.takeIf { it.isNotBlank() }?.let { parameter("start", it) }
    groupId?.takeIf { it.isNotBlank() }?.let { parameter("group_id", it) }
}.body()

/**
 * План старта по группе, без спортсмена: `group_id` обязателен,
 * `start` и `birth_year` отправляются только если заданы.
 */
suspend fun ApiService.startPlan(
    groupId: String,
    start: String? = null,
    birthYear: Int? = null,
): StartPlanAnswer = client.get("requests/start-plan") {
    parameter("group_id", groupId) // ОБЯЗАТЕЛЬНЫЙ
    start?.takeIf { it.isNotBlank() }?.let { parameter("start", it) }
    // Any Int is sent as is, including 0 or negative values.
    birthYear?.let { parameter("birth_year", it) }
}.body()

/** STAFF-чтение первого месяца уже созданного спортсмена. */
suspend fun ApiService.athleteFirstMonth(athleteId: String): FirstMonthFacts =
    client.get("staff/athletes/$athleteId/first-month").body()

/**
 * STAFF-оформление первого месяца спортсмена: отправляет [choice] и возвращает
 * [FirstMonthOutcome] от сервера.
 */
suspend fun ApiService.issueFirstMonth(
    athleteId: String,
    choice: FirstMonthChoice,
): FirstMonthOutcome = client.post("staff/athletes/$athleteId/first-month") { setBody(choice) }.body()

/**
 * STAFF-одобрение заявки: `POST requests/{id}/approve` с [SignupDecision].
 * Ответ читается как текст и разбирается дважды: как [CoachApproveResult]
 * и как конверт с полем `firstMonth`.
 */
suspend fun ApiService.approveSignup(
    id: String,
    body: SignupDecision,
): SignupApproved {
    val response = client.post("requests/$id/approve") { setBody(body) }
    // The body is read once as text so the same string can feed both decodes below.
    val raw = response.bodyAsText()
    // Разбор снапшота первого месяца не должен ломать одобрение: при ошибке — null.
    val firstMonth = runCatching { firstMonthJson.decodeFromString<FirstMonthEnvelope>(raw).firstMonth }.getOrNull()
    // Неразобранный ответ тренера заменяется значением по умолчанию.
    val coachResult = runCatching { firstMonthJson.decodeFromString<CoachApproveResult>(raw) }
        .getOrElse { CoachApproveResult() }
    // coachResult is never null here; only firstMonth may be null.
    return SignupApproved(coachResult = coachResult, firstMonth = firstMonth)
}

/**
 * true только для ответа 404, сообщение которого начинается с "Cannot "
 * или равно «Не найдено»; во всех остальных случаях false.
 */
suspend fun Throwable.firstMonthUnsupported(): Boolean {
    // Network or parse errors carry no HTTP response, so they count as supported.
    val response = (this as? ResponseException)?.response ?: return false
    if (response.status.value != 404) return false
    val why = userMessage()
    if (why.startsWith("Cannot ") || why == "Не найдено") return true
    return false
}
