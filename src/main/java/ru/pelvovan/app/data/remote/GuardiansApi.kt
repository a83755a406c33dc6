package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlin.text.Regex

// Опекуны, клиент-сторона: запросы к эндпоинтам me/guardian* и разбор токена приглашения.

const val ReasonSamePerson = "same_person"

const val ReasonSecondParent = "second_parent"

// Сам токен: алфавит A-Za-z0-9_-, длина 20..100.
private val TOKEN = Regex("^[A-Za-z0-9_-]{20,100}$")

suspend fun ApiService.guardians(): GuardiansResponse = client.get("me/guardians").body()

suspend fun ApiService.inviteGuardian(athleteId: String, body: GuardianInviteRequest): GuardianInviteCreated =
    client.post("me/athletes/$athleteId/guardian-invites") { setBody(body) }.body()

suspend fun ApiService.cancelGuardianInvite(inviteId: String): HttpResponse =
    client.delete("me/guardian-invites/$inviteId")

suspend fun ApiService.removeGuardian(athleteId: String, userId: String): HttpResponse =
    client.delete("me/athletes/$athleteId/guardians/$userId")

/** Принять приглашение по токену. */
suspend fun ApiService.acceptGuardianInvite(token: String): GuardianAccepted =
    client.post("me/guardian-invites/accept") {
        setBody(GuardianAcceptRequest(token = token))
    }.body()

/** См. SecondParentCheck. */
suspend fun ApiService.checkSecondParent(body: GuardianAskBody): SecondParentCheck =
    client.post("me/second-parent/check") { setBody(body) }.body()

/** Отправить заявку на опекунский доступ. */
suspend fun ApiService.askGuardianAccess(body: GuardianAskBody): GuardianAskResult =
    client.post("me/guardian-requests") { setBody(body) }.body()

/** Отозвать исходящую заявку. */
suspend fun ApiService.cancelGuardianAsk(id: String): HttpResponse =
    client.delete("me/guardian-requests/$id")

/** Продлить исходящую заявку. */
suspend fun ApiService.renewGuardianAsk(id: String): GuardianAskResult =
    client.post("me/guardian-requests/$id/renew").body()

/** Одобрить входящую заявку. */
suspend fun ApiService.approveGuardianRequest(id: String): GuardianApproved =
    client.post("me/guardian-requests/$id/approve").body()

/** Отклонить входящую заявку. */
suspend fun ApiService.declineGuardianRequest(id: String): HttpResponse =
    client.post("me/guardian-requests/$id/decline")

/**
 * Извлекает токен опекунского инвайта из сырого вида.
 *
 * Если есть `#`, берётся хвост после последнего `#`; иначе, если есть `token=`,
 * берётся значение этого параметра до `&`; иначе вся строка. Затем хвост обрезается
 * на первом символе вне алфавита токена.
 *
 * Возвращает null, когда токена нет: экран не предложит «принять» мусор.
 */
fun guardianInviteToken(raw: String): String? {
    // Trimming matters for leading whitespace: without it, a pasted " token" would make the cut
    // below empty and return null.
    val s = raw.trim()
    // The branch order sets precedence: with any '#', the tail after the last '#' wins even if
    // "token=" appears earlier. So "x?token=A…#B…" yields the B part. A "token=" value stops at
    // '&'.
    val afterHash = when {
        '#' in s -> s.substringAfterLast('#')
        "token=" in s -> s.substringAfter("token=").substringBefore('&')
        else -> s
    }
    // Оставить только начальную часть из символов алфавита токена.
    val cut = afterHash.takeWhile { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }
    // Length is checked after the cut, and nothing is shortened. A 120-character run returns null
    // rather than its first 100 characters. An empty tail, as in "abc#", gives an empty cut and
    // returns null.
    return cut.takeIf { TOKEN.matches(it) }
}
