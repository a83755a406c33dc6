// Stand-in for the pool's API server: JSON helpers and the error envelope the app reads.
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

val json = Json { ignoreUnknownKeys = true; prettyPrint = false }

/** A failure the routes throw; answered as `{"error": {"code", "message", "details"}}`. */
class ApiFail(
    val status: HttpStatusCode,
    val code: String,
    override val message: String,
    val details: JsonObject? = null,
) : RuntimeException(message)

fun badRequest(message: String, code: String = "bad_request"): Nothing =
    throw ApiFail(HttpStatusCode.BadRequest, code, message)

fun notFound(message: String = "Не найдено"): Nothing = throw ApiFail(HttpStatusCode.NotFound, "not_found", message)

fun forbidden(message: String = "Недостаточно прав"): Nothing =
    throw ApiFail(HttpStatusCode.Forbidden, "forbidden", message)

fun ApiFail.body(): JsonObject =
    obj("error" to (obj("code" to code, "message" to message) + listOfNotNull(details?.let { "details" to it }).toMap()))

/** Kotlin values to JSON: null, strings, numbers, booleans, maps, lists and JSON pass through. */
fun jsonOf(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to jsonOf(v) })
    is Iterable<*> -> JsonArray(value.map(::jsonOf))
    else -> JsonPrimitive(value.toString())
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to jsonOf(v) })

operator fun JsonObject.plus(other: Map<String, Any?>): JsonObject =
    JsonObject(this.toMap() + other.mapValues { jsonOf(it.value) })

fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.content == "true"

fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()

fun JsonObject.without(vararg keys: String): JsonObject = JsonObject(filterKeys { it !in keys })

private val CAMEL = Regex("([a-z0-9])([A-Z])")

/** The request body as a JSON object; an empty body is an empty object. Top-level camelCase keys
 *  are read as snake_case ("refreshToken" as "refresh_token"), the app's JSON style. */
suspend fun ApplicationCall.body(): JsonObject {
    val text = receiveText()
    if (text.isBlank()) return JsonObject(emptyMap())
    val parsed = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
        ?: badRequest("Не удалось разобрать запрос")
    return JsonObject(parsed.mapKeys { CAMEL.replace(it.key, "$1_$2").lowercase() })
}

suspend fun ApplicationCall.reply(value: Any?, status: HttpStatusCode = HttpStatusCode.OK) =
    respondText(json.encodeToString(JsonElement.serializer(), jsonOf(value)), ContentType.Application.Json, status)

suspend fun ApplicationCall.ok() = reply(obj("ok" to true))

fun JsonObject.need(key: String): String =
    str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: badRequest("Не заполнено поле $key")

val JsonObject.id: String get() = (this["id"] as JsonPrimitive).content

fun JsonElement?.isNullish(): Boolean = this == null || this is JsonNull
