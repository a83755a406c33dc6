package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Лента изменений с именем того, кто внёс, и отмена действий. */

/**
 * Действие-редактирование карточки спортсмена: в payload лежит diff по полям
 * ({поле: {from, to}}).
 */
const val ANKETA_EDIT_ACTION = "athlete.edit.anketa"

/** Подписи полей анкеты, как на экране документов клиента. */
val ANKETA_FIELD_LABELS: Map<String, String> = mapOf(
    "child_fio" to "ФИО ребёнка",
    "child_birth_date" to "Дата рождения",
    "customer_fio" to "ФИО родителя",
    "customer_phone" to "Телефон родителя",
    "address_actual" to "Адрес",
    "passport_series" to "Паспорт: серия",
    "passport_number" to "Паспорт: номер",
    "passport_issued" to "Кем и когда выдан",
    "address_registered" to "Адрес регистрации",
    "customer_email" to "Электронная почта",
    "school" to "Место учёбы, класс",
    "child_phone" to "Телефон ребёнка",
    "father" to "Отец, ФИО",
    "father_work" to "Отец: место работы",
    "mother" to "Мать, ФИО",
    "mother_work" to "Мать: место работы",
)

/** Является ли запись редактированием анкеты. */
fun AuditEntry.isAnketaEdit(): Boolean = action == ANKETA_EDIT_ACTION

/** Diff правки полей: список "Поле: «было» → «стало»" для строки ленты. */
fun AuditEntry.anketaChangeLines(): List<String> {
    if (!isAnketaEdit()) return emptyList()
    val diff = payload as? JsonObject ?: return emptyList()
    return diff.mapNotNull { (field, change) ->
        val pair = change as? JsonObject ?: return@mapNotNull null
        // A change with neither "from" nor "to" is skipped; if only one side is present, the other
        // shows as «пусто».
        if (!pair.containsKey("from") && !pair.containsKey("to")) return@mapNotNull null
        // Fields without a label are shown by their raw key.
        val label = ANKETA_FIELD_LABELS[field] ?: field
        "$label: «${pair["from"].fieldText()}» → «${pair["to"].fieldText()}»"
    }
}

/** Текст значения поля; отсутствующее, пустое или не-примитив — «пусто». */
private fun JsonElement?.fieldText(): String {
    // JsonNull, objects and arrays all give null here, so they all read as «пусто».
    val primitive = (this as? JsonPrimitive)?.contentOrNull
    return if (primitive.isNullOrBlank()) "пусто" else primitive
}

/** [who] — фильтр "кто"; [onlyUndoable] — только отменяемые; [q] — строка поиска (пустая не передаётся). */
suspend fun ApiService.auditFeed(
    who: String?,
    onlyUndoable: Boolean,
    q: String? = null,
    limit: Int = 100,
): AuditPage = client.get {
    url("audit")
    // Ktor adds no parameter for a null value, so a null [who] sends no "who" filter.
    parameter("who", who)
    parameter("limit", limit)
    if (onlyUndoable) parameter("only", "undoable")
    // The query goes out trimmed, so "  ab " is sent as "ab".
    if (!q.isNullOrBlank()) parameter("q", q.trim())
}.body()

suspend fun ApiService.undoAuditAction(id: String): AuditUndone =
    client.post {
        url("audit/$id/undo")
        setBody("{}")
    }.body()
