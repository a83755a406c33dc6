package ru.pelvovan.app.data.remote

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.bodyAsText
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement

/** Причины из `details.reason` в ответах 409. */
const val ReasonMonthAlreadyPaid = "month_already_paid"
const val ReasonPayerNotFamily = "payer_not_family"
const val ReasonAlreadyByHand = "already_by_hand"
const val ReasonLanesShort = "lanes_short"

/** Причина 409 → ключ подтверждения, который ждёт сервер. */
private val ASSIGN_CONFIRMS = mapOf(
    ReasonPayerNotFamily to "confirm_payer",
    ReasonAlreadyByHand to "confirm_by_hand",
)

/**
 * ignoreUnknownKeys keeps extra envelope or details fields from failing the decode.
 */
private val errorJson = Json { ignoreUnknownKeys = true }

/** Человеческое сообщение ошибки. */
suspend fun Throwable.userMessage(show401: Boolean = false): String {
    if (this is ResponseException) {
        // With show401 false, a 401 never reads the body and always yields an empty string.
        if (!(response.status.value == 401 && !show401)) {
            // Берём сообщение из конверта `{ "error": { "code", "message" } }`; сбой чтения
            // или разбора тела ведёт к стандартному тексту по коду ответа.
            runCatching { errorJson.decodeFromString<ApiErrorBody>(response.bodyAsText()) }
                .getOrNull()?.error?.message
                ?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return when (response.status.value) {
            401 -> if (show401) "Сервер ответил ошибкой (401)" else ""
            403 -> "Недостаточно прав"
            404 -> "Не найдено"
            else -> "Сервер ответил ошибкой (${response.status.value})"
        }
    }
    // The timeout case stays before IOException: Ktor's timeout exception is an IOException, so
    // swapping them would show the no-connection text instead.
    return when (this) {
        is HttpRequestTimeoutException -> "Бассейн не отвечает. Попробуйте ещё раз."
        is IOException -> "Нет связи с бассейном. Проверьте интернет."
        else -> message ?: "Что-то пошло не так"
    }
}

@JvmName("userMessageOf") suspend fun userMessage(e: Throwable, show401: Boolean = false): String = e.userMessage(show401)

/** «Нет связи» — только сбои сети, а не серверные ответы:
 *  4xx/5xx означают, что связь есть и бэк недоволен. */
fun Throwable.isOffline(): Boolean = when (this) {
    is ResponseException -> false
    is HttpRequestTimeoutException -> true  // таймаут — связи нет
    is IOException -> true
    // Прочие ошибки разворачиваем до причины; без причины считаем сбоем связи.
    else -> cause?.isOffline() ?: true
}

/** 409 с причиной `month_already_paid` → вопрос; без `details`, не-409 или чужая причина → null. */
suspend fun Throwable.overlapAsk(): OverlapAsk? {
    val response = (this as? ResponseException)?.response ?: return null
    if (response.status.value != 409) return null
    // Any failure to read or decode the body gives null, so the error stays ordinary instead of
    // becoming a question.
    val error = runCatching { errorJson.decodeFromString<ApiErrorBody>(response.bodyAsText()).error }
        .getOrNull() ?: return null
    val details = error.details as? JsonObject
        ?: return null
    val parsed = runCatching { errorJson.decodeFromJsonElement<OverlapDetails>(details) }.getOrNull()
        ?: return null
    if (parsed.reason != ReasonMonthAlreadyPaid) return null
    return OverlapAsk(error.message.trim(), parsed)
}

/** 409 «дорожек не хватило». null при чужой причине или если ни у одного часа нет `options`. */
suspend fun Throwable.lanesShortAsk(): LanesShortDetails? {
    val response = (this as? ResponseException)?.response ?: return null
    if (response.status.value != 409) return null
    val error = runCatching { errorJson.decodeFromString<ApiErrorBody>(response.bodyAsText()).error }
        .getOrNull() ?: return null
    val details = error.details as? JsonObject ?: return null
    val parsed = runCatching { errorJson.decodeFromJsonElement<LanesShortDetails>(details) }.getOrNull()
        ?: return null
    if (parsed.reason != ReasonLanesShort) return null
    // A short list that is empty, or whose hours all lack options, gives null, because there is
    // nothing to offer.
    if (parsed.short.none { it.options.isNotEmpty() }) return null
    return parsed
}

@JvmName("lanesShortAskOf") suspend fun lanesShortAsk(e: Throwable): LanesShortDetails? = e.lanesShortAsk()

/**
 * Null, non-string primitives and arrays give an empty string. An object gives its first string
 * field among name, full_name and text, in that order.
 */
private fun JsonElement?.plainText(): String = when (this) {
    is JsonPrimitive -> if (isString) content.trim() else ""
    is JsonObject -> listOf("name", "full_name", "text")
        .firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content }
        ?.trim().orEmpty()
    else -> ""
}

/** 409, требующий подтверждения: причина из [ASSIGN_CONFIRMS] и её ключ. Если сервер назвал
 *  другой ключ подтверждения — null. */
suspend fun Throwable.assignAsk(): AssignAsk? {
    val response = (this as? ResponseException)?.response ?: return null
    if (response.status.value != 409) return null
    val error = runCatching { errorJson.decodeFromString<ApiErrorBody>(response.bodyAsText()).error }
        .getOrNull() ?: return null
    val details = error.details as? JsonObject ?: return null
    val reason = details["reason"].plainText()
    // Reasons outside ASSIGN_CONFIRMS, including an empty one, give null, so month_already_paid
    // and lanes_short never reach this path.
    val confirm = ASSIGN_CONFIRMS[reason] ?: return null
    val askedConfirm = details["confirm"].plainText()
    // An absent or non-string confirm field still passes; only a different non-empty key rejects
    // the ask.
    if (askedConfirm.isNotEmpty() && askedConfirm != confirm) return null
    return AssignAsk(
        reason = reason,
        confirm = confirm,
        message = error.message.trim(),
        payer = details["payer"].plainText(),
        gender = details["gender"].plainText(),
    )
}

/** 409 с причиной `second_parent` или `same_person`: возвращает `SecondParentMatch` с сообщением
 *  ошибки. null — не-409 или чужая причина. */
suspend fun Throwable.secondParentAsk(): SecondParentMatch? {
    val response = (this as? ResponseException)?.response ?: return null
    if (response.status.value != 409) return null
    val error = runCatching { errorJson.decodeFromString<ApiErrorBody>(response.bodyAsText()).error }
        .getOrNull() ?: return null
    val details = error.details as? JsonObject ?: return null
    val parsed = runCatching { errorJson.decodeFromJsonElement<SecondParentMatch>(details) }.getOrNull()
        ?: return null
    // same_person is accepted but always gets canAsk false below.
    if (parsed.reason !in setOf("second_parent", "same_person")) return null
    return parsed.copy(
        // Спрашивать можно только при `second_parent`.
        canAsk = parsed.canAsk && parsed.reason == "second_parent",
        message = error.message.trim(),
    )
}

@JvmName("secondParentAskOf") suspend fun secondParentAsk(e: Throwable): SecondParentMatch? = e.secondParentAsk()
