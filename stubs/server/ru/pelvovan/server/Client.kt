// Stand-in for the pool's API server: what a parent does for their children (anketa, requests,
// visits, certificates, events, awards, receipts, photo consent, reviews, the legacy chat).
package ru.pelvovan.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Roles that see every athlete, not only their own children. */
val OFFICE = arrayOf("admin", "owner", "accountant", "coach", "support")

/** The athlete [id] if the caller is its parent or office staff; 404 otherwise. */
fun Pool.athleteFor(me: Caller, id: String?): JsonObject {
    val row = db.table("athletes")[id.orEmpty()]?.takeUnless { it.bool("archived") }
    if (row == null || (!row.isFamilyOf(me.id) && me.role !in OFFICE)) notFound("Спортсмен не найден")
    return row
}

private fun JsonObject.childName() = listOfNotNull(str("first_name"), str("last_name")).joinToString(" ")

/** Journal and notification words for the kinds of requests and certificates, as the office's inbox names them. */
internal val KIND_WORDS = mapOf("signup" to "запись", "transfer" to "перевод", "receipt_dispute" to "спор по чеку", "remove_child" to "удаление",
    "sick_leave" to "больничный", "enterobiasis" to "энтеробиоз", "clearance" to "допуск врача")

/** The anketa's split name fields, which follow child_fio ("Фамилия Имя Отчество"). */
private fun nameParts(fio: String?): Map<String, String> {
    val parts = fio.orEmpty().trim().split(' ').filter { it.isNotBlank() }
    return mapOf("child_last_name" to parts.getOrElse(0) { "" }, "child_first_name" to parts.getOrElse(1) { "" },
        "child_middle_name" to parts.drop(2).joinToString(" "))
}

/** The child's card takes the name from the anketa. */
private fun Pool.renameChild(athleteId: String, data: JsonObject) {
    val parts = nameParts(data.str("child_fio"))
    db.table("athletes").update(athleteId, mapOf("last_name" to parts["child_last_name"], "first_name" to parts["child_first_name"]))
}

/** Undoes an anketa edit from the journal: its fields go back, the card's name with them, and the parent is told. */
fun Pool.revertAnketa(athleteId: String, diff: JsonObject) {
    val docs = db.table("documents")
    val was = (docs[athleteId]?.get("data") as? JsonObject ?: obj()) + diff.mapValues { (it.value as? JsonObject)?.get("from") }
    val data = was + nameParts(was.str("child_fio"))
    docs.update(athleteId, mapOf("data" to data, "updated_at" to now()))
    renameChild(athleteId, data)
    db.table("athletes")[athleteId]?.str("parent_id")?.let { notify(it, "anketa", "Анкета", "В анкете вернули прежнее имя ребёнка: ${data.str("child_fio")}") }
}

fun Route.clientRoutes(pool: Pool) {
    val db = pool.db

    // Anketa: key-value data with optimistic locking on updated_at.
    val docs = db.table("documents")
    get("documents/athlete/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val doc = docs[athlete.id]
        call.reply(obj("athlete_id" to athlete.id, "data" to (doc?.get("data") ?: obj()),
            "updated_at" to doc?.get("updated_at"), "saved" to (doc != null)))
    }
    put("documents/athlete/{id}") {
        val me = call.caller(pool)
        val athlete = pool.athleteFor(me, call.parameters["id"])
        val body = call.body()
        val stored = docs[athlete.id]?.str("updated_at")
        if (stored != null && stored != body.str("updated_at")) {
            throw ApiFail(HttpStatusCode.Conflict, "stale", "Анкету уже изменили на другом устройстве. Откройте её заново.")
        }
        val before = docs[athlete.id]?.get("data") as? JsonObject ?: obj()
        val after = body["data"] as? JsonObject ?: obj()
        val row = obj("id" to athlete.id, "data" to after, "updated_at" to now())
        // A child renamed in the anketa (against the last saved one, or the card): the office is told.
        fun fio(data: JsonObject?) = data?.str("child_fio")?.split(' ')?.filter { it.isNotBlank() }?.joinToString(" ")
        val was = fio(docs[athlete.id]?.get("data") as? JsonObject)
            ?: listOfNotNull(athlete.str("last_name"), athlete.str("first_name")).joinToString(" ")
        val named = fio(after)
        val renames = !named.isNullOrEmpty() && named != was
        if (renames) pool.usersWith("admin", "owner").forEach {
            pool.notify(it.id, "anketa_renamed", "Ребёнка переименовали в анкете", "$was → $named",
                mapOf("type" to "anketa_renamed", "athleteId" to athlete.id))
        }
        docs.remove(athlete.id)
        docs.add(row)
        // The journal keeps what changed; a changed child's name renames the card and may be undone.
        val diff = (before.keys + after.keys).filter { it !in nameParts(null) && before.str(it).orEmpty() != after.str(it).orEmpty() }
            .associateWith { obj("from" to before[it], "to" to after[it]) }
        val renamed = "child_fio" in diff && !before.str("child_fio").isNullOrBlank()
        if (renamed || renames) pool.renameChild(athlete.id, after)
        if (diff.isNotEmpty()) pool.clientAudit(me, "athlete.edit.anketa", "Правка анкеты", athlete.childName(),
            mapOf("payload" to diff, "athlete_id" to athlete.id, "can_undo" to renamed))
        call.reply(obj("ok" to true, "updated_at" to row["updated_at"]))
    }

    // Identity papers: a birth certificate, or a passport from 14 years old.
    val papers = db.table("papers")
    fun papersOf(athlete: JsonObject): JsonObject {
        val born = athlete.str("birth_date")?.let(LocalDate::parse)
        val teen = born != null && !born.plusYears(14).isAfter(LocalDate.now())
        val required = if (teen) "passport" else "birth_certificate"
        val items = papers.find { it.str("athlete_id") == athlete.id }
        val shown = items.firstOrNull { it.str("kind") == required } ?: items.lastOrNull()
        return obj("athlete_id" to athlete.id, "required" to required,
            "required_title" to if (teen) "Паспорт ребёнка" else "Свидетельство о рождении",
            "has" to items.isNotEmpty(), "has_required" to items.any { it.str("kind") == required },
            "uploaded_kind" to shown?.get("kind"), "uploaded_title" to shown?.get("title"),
            "uploaded_at" to shown?.get("created_at"), "items" to items)
    }
    get("documents/papers") {
        call.reply(papersOf(pool.athleteFor(call.caller(pool), call.request.queryParameters["athlete_id"])))
    }
    get("documents/papers/{id}") {
        call.reply(papersOf(pool.athleteFor(call.caller(pool), call.parameters["id"])))
    }
    post("documents/papers/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val body = call.body()
        val kind = body.need("kind")
        if (kind !in setOf("passport", "birth_certificate")) badRequest("Неизвестный документ: $kind")
        db.table("files")[body.need("attachment_id")] ?: badRequest("Файл документа не найден")
        papers.removeIf { it.str("athlete_id") == athlete.id && it.str("kind") == kind }
        papers.add(obj("athlete_id" to athlete.id, "kind" to kind, "attachment_id" to body.str("attachment_id"),
            "title" to if (kind == "passport") "Паспорт ребёнка" else "Свидетельство о рождении"))
        call.reply(papersOf(athlete))
    }

    // Requests to the office: created as drafts, then submitted.
    val requests = db.table("requests")
    fun myRequest(me: Caller, id: String?) =
        requests[id.orEmpty()]?.takeIf { it.str("user_id") == me.id } ?: notFound("Заявка не найдена")
    post("requests") {
        val me = call.caller(pool)
        val body = call.body()
        body.str("athlete_id")?.let { pool.athleteFor(me, it) }
        val row = requests.add(body.without("id") + mapOf("kind" to body.need("kind"), "user_id" to me.id, "status" to "draft"))
        call.reply(obj("ok" to true, "id" to row.id))
    }
    get("requests/mine") {
        val me = call.caller(pool)
        call.reply(obj("items" to requests.find { it.str("user_id") == me.id }.reversed()))
    }
    post("requests/{id}/submit") {
        val me = call.caller(pool)
        val row = myRequest(me, call.parameters["id"])
        if (row.str("status") !in setOf("draft", "returned")) badRequest("Заявка уже отправлена")
        requests.update(row.id, mapOf("status" to "pending", "submitted_at" to now()))
        val child = row.str("athlete_id")?.let { db.table("athletes")[it] }?.childName()
        pool.clientAudit(me, "request.submit", "Заявка: ${KIND_WORDS[row.str("kind")] ?: row.str("kind")}", child)
        pool.requestSent(me, row)
        call.ok()
    }
    patch("requests/{id}") {
        val row = myRequest(call.caller(pool), call.parameters["id"])
        call.reply(requests.update(row.id, mapOf("group_id" to call.body().need("group_id"))))
    }
    patch("requests/{id}/start") {
        val row = myRequest(call.caller(pool), call.parameters["id"])
        call.reply(requests.update(row.id, mapOf("start_date" to call.body().need("start_date"))))
    }

    // Visits: one booking per session of a group while the child was in it; warnings change its status, a past one is done.
    val warnings = db.table("warnings")
    fun visits(athlete: JsonObject): List<JsonObject> {
        return db.table("sessions").find { athlete.inGroupOn(it.str("group_id"), it.str("date")!!) }.map { s ->
            val booking = "${s.id}-${athlete.id}"
            val warn = warnings[booking]
            val ended = Instant.parse(instantOf(s.str("date")!!, s.str("ends_at") ?: s.str("starts_at"))) <= Instant.now()
            obj("booking_id" to booking, "session_id" to s.id, "athlete_id" to athlete.id,
                "athlete_name" to athlete.childName(), "date" to s["date"], "starts_at" to s["starts_at"],
                "ends_at" to s["ends_at"], "group_name" to s["group_name"], "coach_name" to s["coach_name"],
                "status" to when (warn?.str("category")) { null -> if (ended) "done" else "planned"; "late" -> "late"; else -> "canceled" },
                "minutes" to warn?.get("minutes"), "mark" to db.table("bookings").first {
                    it.str("session_id") == s.id && it.str("athlete_id") == athlete.id
                }?.get("status"))
        }.sortedBy { it.str("date") }
    }
    get("visits/my") {
        val me = call.caller(pool)
        val days = call.request.queryParameters["days"]?.toLongOrNull() ?: 21
        val from = LocalDate.now().minusDays(days).toString()
        call.reply(obj("items" to pool.athletesOf(me.id).flatMap(::visits).filter { it.str("date")!! >= from }))
    }
    get("visits/history/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val today = LocalDate.now().toString()
        // The history tells the coach's mark: came, late or missed; an unmarked training stays booked.
        val marked = mapOf("attended" to "present", "late" to "late", "missed" to "absent")
        call.reply(obj("items" to visits(athlete).filter { it.str("date")!! < today }.reversed()
            .map { v -> v + mapOf("status" to (marked[v.str("mark")] ?: v.str("status").takeIf { it != "done" } ?: "planned")) }))
    }
    fun booking(me: Caller, id: String): JsonObject {
        val athleteId = id.substringAfter('-')
        return visits(pool.athleteFor(me, athleteId)).firstOrNull { it.str("booking_id") == id } ?: notFound("Запись не найдена")
    }
    post("visits/{id}/warn") {
        val me = call.caller(pool)
        val visit = booking(me, call.parameters["id"]!!)
        val body = call.body()
        warnings.remove(visit.str("booking_id")!!)
        warnings.add(body + mapOf("id" to visit.str("booking_id"), "category" to body.need("category"), "user_id" to me.id))
        pool.notify(pool.coachOf(visit), "visit_warning", "Предупреждение: ${visit.str("athlete_name")}",
            if (body.str("category") == "late") "Опоздает на ${body.str("minutes") ?: body["minutes"]} мин." else "Не придёт",
            mapOf("type" to "visit_warning", "sessionId" to visit.str("session_id")!!))
        call.reply(obj("ok" to true, "status" to booking(me, visit.str("booking_id")!!)["status"]))
    }
    post("visits/{id}/unwarn") {
        val me = call.caller(pool)
        val visit = booking(me, call.parameters["id"]!!)
        warnings.remove(visit.str("booking_id")!!)
        call.reply(obj("ok" to true, "makeup_revoked" to false, "status" to "planned"))
    }
    get("visits/makeup/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        call.reply(obj("athlete_id" to athlete.id, "left" to (athlete["makeup_left"] ?: 0), "items" to emptyList<Any>()))
    }

    // Certificates: uploaded by the parent, pending until the office reviews them.
    val certificates = db.table("certificates")
    post("certificates") {
        val me = call.caller(pool)
        val body = call.body()
        val athlete = pool.athleteFor(me, body.need("athlete_id"))
        body.str("attachment_id")?.let { db.table("files")[it] ?: badRequest("Файл справки не найден") }
        val row = certificates.add(body.without("id", "status") + mapOf("kind" to body.need("kind"), "status" to "pending",
            "athlete_name" to athlete.childName(), "contact_phone" to me.user.str("phone")))
        pool.clientAudit(me, "certificate.upload", "Справка: ${KIND_WORDS[row.str("kind")] ?: row.str("kind")}", athlete.childName())
        pool.usersWith("admin", "owner").forEach {
            pool.notify(it.id, "certificate", "Новая справка", athlete.childName(), mapOf("type" to "certificate"))
        }
        call.reply(row)
    }
    get("certificates/athlete/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        call.reply(obj("items" to certificates.find { it.str("athlete_id") == athlete.id }.reversed()))
    }
    get("certificates/clearance") {
        val mine = pool.athletesOf(call.caller(pool).id).map { it.id }
        call.reply(obj("items" to certificates.find { it.str("athlete_id") in mine && it.str("kind") == "clearance" }))
    }

    // Events: sign children up and cancel.
    val events = db.table("events")
    val signups = db.table("event_signups")
    fun eventFor(me: Caller, e: JsonObject): JsonObject {
        val mine = pool.athletesOf(me.id).map { it.id }
        return e + mapOf("mine" to signups.find { it.str("event_id") == e.id && it.str("athlete_id") in mine })
    }
    get("events") {
        val me = call.caller(pool)
        call.reply(obj("items" to events.find { it.bool("active") }.map { eventFor(me, it) }))
    }
    post("events/{id}/signup") {
        val me = call.caller(pool)
        val event = events[call.parameters["id"]!!]?.takeIf { it.bool("active") } ?: notFound("Мероприятие не найдено")
        val athlete = pool.athleteFor(me, call.body().need("athlete_id"))
        if (signups.first { it.str("event_id") == event.id && it.str("athlete_id") == athlete.id } != null) {
            throw ApiFail(HttpStatusCode.Conflict, "already", "${athlete.str("first_name")} уже записан(а)")
        }
        signups.add(obj("event_id" to event.id, "athlete_id" to athlete.id, "name" to athlete.childName(), "added_by" to me.id))
        call.reply(eventFor(me, event))
    }
    delete("events/{id}/signup/{athleteId}") {
        val me = call.caller(pool)
        val athlete = pool.athleteFor(me, call.parameters["athleteId"])
        val n = signups.removeIf { it.str("event_id") == call.parameters["id"] && it.str("athlete_id") == athlete.id }
        if (n == 0) notFound("Запись на мероприятие не найдена")
        call.ok()
    }

    // Awards and receipts: read-only for parents.
    get("awards/athlete/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val items = db.table("awards").find { it.str("athlete_id") == athlete.id }
        val count = { kind: String -> items.count { it.str("kind") == kind } }
        // A cup comes by itself for every PER_CUP medals.
        call.reply(obj("medals" to count("medal"), "symbols" to count("symbol"), "cups" to count("cup"),
            "per_cup" to PER_CUP, "to_next_cup" to PER_CUP - count("medal") % PER_CUP,
            "trophies" to count("trophy"), "clouds" to count("cloud"), "items" to items))
    }
    get("documents/receipts/mine") {
        val mine = pool.athletesOf(call.caller(pool).id).map { it.id }
        call.reply(obj("items" to db.table("receipts").find { it.str("athlete_id") in mine }.map { pool.settled(it) }))
    }
    get("documents/receipts/mine/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        // A receipt the family disputes stays disputed while its request waits for the office.
        val disputed = db.table("requests").find {
            it.str("kind") == "receipt_dispute" && it.str("athlete_id") == athlete.id && it.str("status") in setOf("draft", "pending")
        }.mapNotNull { (it["payload"] as? kotlinx.serialization.json.JsonObject)?.str("period") }.toSet()
        call.reply(obj("items" to db.table("receipts").find { it.str("athlete_id") == athlete.id }
            .map { pool.settled(it) + mapOf("disputed" to (it.str("period") in disputed)) }))
    }
    get("documents/receipts/last/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        call.reply(obj("receipt" to db.table("receipts").find { it.str("athlete_id") == athlete.id }.lastOrNull()?.let { pool.settled(it) }))
    }

    // Reviews of coaches and the legacy one-thread chat with the office.
    val reviews = db.table("reviews")
    // The last past training of each child that the family has not rated yet.
    get("reviews/pending") {
        val me = call.caller(pool)
        val today = LocalDate.now().toString()
        val rated = reviews.find { it.str("user_id") == me.id }.mapNotNull { it.str("session_id") }.toSet()
        call.reply(obj("items" to pool.athletesOf(me.id).mapNotNull { a ->
            visits(a).lastOrNull { it.str("date")!! < today && it.str("session_id") !in rated }?.let { v ->
                obj("review_id" to v.str("session_id"), "coach_name" to v["coach_name"], "athlete_name" to v["athlete_name"], "created_at" to v["date"])
            }
        }.distinctBy { it.str("review_id") }))
    }
    post("reviews") {
        val me = call.caller(pool)
        val body = call.body()
        val rating = body["rating"]?.toString()?.toIntOrNull() ?: badRequest("Поставьте оценку от 1 до 5")
        if (rating !in 1..5) badRequest("Поставьте оценку от 1 до 5")
        call.reply(reviews.add(body.without("id") + mapOf("user_id" to me.id)))
    }
    val chat = db.table("chat")
    get("chat") {
        val me = call.caller(pool)
        call.reply(obj("items" to chat.find { it.str("client_id") == me.id }))
    }
    post("chat") {
        val me = call.caller(pool)
        val body = call.body()
        val row = chat.add(obj("client_id" to me.id, "body" to body.need("text"), "attachment_id" to body.str("attachment_id"),
            "topic" to body.str("topic"), "from_staff" to false, "author" to me.user.childName()))
        call.reply(obj("ok" to true, "id" to row.id, "message" to row))
    }
}

private const val PER_CUP = 10

/** A receipt as the app reads it: the amount as a string ("4000"), however it was stored. */
private fun JsonObject.amountText() = this + mapOf("amount" to (this["amount"] as? JsonPrimitive)?.content?.removeSuffix(".0"))

/** A receipt as the family sees it: paid on the day its month's payments reach its amount. */
private fun Pool.settled(r: JsonObject): JsonObject {
    var total = 0.0
    val settling = db.table("payments").find { it.str("athlete_id") == r.str("athlete_id") && it.str("month")?.take(7) == r.str("period")?.take(7) }
        .firstOrNull { total += it.sum(); total >= r.sum() }
    return r.amountText() + mapOf("paid_at" to settling?.str("paid_at"))
}

/** Tells the office of a request sent by [me]. */
fun Pool.requestSent(me: Caller, row: JsonObject) = usersWith("admin", "owner").forEach {
    notify(it.id, "request", "Новая заявка", "${me.user.str("first_name").orEmpty()}: ${KIND_WORDS[row.str("kind")] ?: row.str("kind")}",
        mapOf("type" to "request", "requestId" to row.id) + listOfNotNull(row.str("athlete_id")?.let { a -> "athleteId" to a }))
}

fun JsonObject.groupIds(): List<String> =
    (this["groups"] as? kotlinx.serialization.json.JsonArray)?.mapNotNull { (it as? JsonObject)?.str("id") }.orEmpty()

/** The child's stays in groups: those it is in ("groups", with "since") and those it left ("left_groups", also with "left_on"). */
fun JsonObject.stays(): List<JsonObject> =
    listOf("groups", "left_groups").flatMap { (this[it] as? kotlinx.serialization.json.JsonArray).orEmpty() }.mapNotNull { it as? JsonObject }

/** The child was in group [groupId] on [day]: it had joined by then and not yet left. */
fun JsonObject.inGroupOn(groupId: String?, day: String) =
    stays().any { it.str("id") == groupId && (it.str("since") ?: "") <= day && day < (it.str("left_on") ?: "9999") }

/** The coach of a visit's group (the first admin when the group has none). */
fun Pool.coachOf(visit: JsonObject): String {
    val session = db.table("sessions")[visit.str("session_id")!!]
    return db.table("groups")[session?.str("group_id").orEmpty()]?.str("coach_id")
        ?: usersWith("admin").first().id
}
