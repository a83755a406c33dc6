// Stand-in for the pool's API server: the admin's sections (trainings, call list, events, hall of fame).
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

private val STAFF = arrayOf("admin", "owner", "accountant", "support", "coach")

private fun JsonObject.num(key: String): Double = (this[key] as? JsonPrimitive)?.doubleOrNull ?: 0.0
private fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

fun ApplicationCall.id(name: String = "id"): String = parameters[name] ?: notFound()

/** «Фамилия Имя» ребёнка. */
private fun JsonObject.kidName(): String =
    listOf(str("last_name").orEmpty(), str("first_name").orEmpty()).filter { it.isNotBlank() }.joinToString(" ")

private fun Pool.athlete(id: String): JsonObject = db.table("athletes")[id] ?: notFound("Ребёнок не найден")

private fun JsonObject.inGroup(groupId: String?): Boolean = groupId in groupIds()

/** Tiny one-page PDF, enough for a viewer to open: its lines are comments. */
private fun pdfOf(lines: List<String>): ByteArray = "%PDF-1.4\n${lines.joinToString("") { "% $it\n" }}%%EOF\n".toByteArray()

fun Route.sectionsRoutes(pool: Pool) {
    moneyRoutes(pool)
    // Trainings (sessions, marks, awards) are served by coachRoutes, one implementation for both.
    attentionRoutes(pool)
    staffEventRoutes(pool)
    hallRoutes(pool)
}

// ── Тренировки ──

private fun Pool.sessionRow(s: JsonObject): JsonObject {
    val marks = db.table("marks").find { it.str("session_id") == s.str("id") }
    return s + mapOf(
        "booked" to db.table("athletes").find { it.inGroup(s.str("group_id")) }.size,
        "marked" to marks.count { it.str("status") != "booked" },
    )
}

private fun Pool.details(id: String): JsonObject {
    val s = db.table("sessions")[id] ?: notFound()
    val bookings = db.table("marks").find { it.str("session_id") == id }
    val roster = db.table("athletes").find { it.inGroup(s.str("group_id")) }.map { a ->
        val b = bookings.firstOrNull { it.str("athlete_id") == a.str("id") }
        obj(
            "booking_id" to "${id}-${a.str("id")}",
            "kind" to "group",
            "status" to (b?.str("status") ?: "booked"),
            "late_minutes" to b?.get("late_minutes"),
            "coach_comment" to b?.str("coach_comment"),
            "athlete_id" to a.str("id"),
            "name" to a.kidName(),
            "awards" to db.table("awards").find { it.str("athlete_id") == a.str("id") && it.str("session_id") == id },
        )
    }
    return obj("session" to sessionRow(s), "roster" to roster)
}

/** Отметка ребёнка на тренировке — строка «<тренировка>-<ребёнок>», как её читают визиты клиента. */
private fun Pool.mark(sessionId: String, athleteId: String, changes: Map<String, Any?>) {
    val marks = db.table("marks")
    val id = "$sessionId-$athleteId"
    if (marks.update(id, changes) == null) {
        marks.add(obj("id" to id, "session_id" to sessionId, "athlete_id" to athleteId, "status" to "booked") + changes)
    }
}

private fun Route.sessionRoutes(pool: Pool) {
    get("sessions") {
        call.caller(pool)
        val from = call.request.queryParameters["from"]
        val to = call.request.queryParameters["to"]
        val items = pool.db.table("sessions").find { s ->
            val d = s.str("date").orEmpty()
            (from == null || d >= from) && (to == null || d <= to)
        }.sortedBy { it.str("starts_at") }.map { pool.sessionRow(it) }
        call.reply(obj("items" to items))
    }
    get("sessions/{id}") {
        call.caller(pool)
        call.reply(pool.details(call.id()))
    }
    post("sessions/{id}/mark") {
        call.staff(pool, *STAFF)
        val id = call.id()
        val body = call.body()
        val athleteId = body.need("athlete_id")
        val status = body.need("status")
        pool.mark(id, athleteId, mapOf("status" to status, "late_minutes" to body["late_minutes"]))
        // Снятая отметка «был» снимает и награды этой тренировки.
        val removed = if (status == "booked" || status == "missed")
            pool.db.table("awards").removeIf { it.str("session_id") == id && it.str("athlete_id") == athleteId }
        else 0
        val paid = pool.db.table("payments").find { it.str("athlete_id") == athleteId }.isNotEmpty()
        // "awards_kept" is always 0 here. "no_subscription" is true only when the athlete has no
        // payment row in any month.
        call.reply(obj("ok" to true, "no_subscription" to !paid, "awards_removed" to removed, "awards_kept" to 0))
    }
    post("sessions/{id}/comment") {
        call.staff(pool, *STAFF)
        val id = call.id()
        val body = call.body()
        val athleteId = body.need("athlete_id")
        val text = body.str("text")?.trim().orEmpty().ifEmpty { null }
        pool.mark(id, athleteId, mapOf("coach_comment" to text))
        // Nothing is sent here. "notified" only says whether a non-blank comment was saved.
        call.reply(obj("ok" to true, "comment" to text, "notified" to (text != null)))
    }
    post("awards") {
        call.staff(pool, *STAFF)
        val body = call.body()
        val award = pool.db.table("awards").add(
            obj("athlete_id" to body.need("athlete_id"), "session_id" to body.str("session_id"), "kind" to body.need("kind"),
                "reason" to body.str("reason"), "tier" to body.str("tier"), "note" to body.str("note"), "spent" to false),
        )
        call.reply(award)
    }
    delete("awards/{id}") {
        call.staff(pool, *STAFF)
        pool.db.table("awards").remove(call.id()) ?: notFound()
        call.ok()
    }
    post("sessions/{id}/announce") {
        call.staff(pool, *STAFF)
        val s = pool.db.table("sessions")[call.id()] ?: notFound()
        val text = call.body().need("text")
        pool.db.table("announcements").add(obj("session_id" to s.str("id"), "group_id" to s.str("group_id"), "text" to text))
        call.ok()
    }
    post("sessions/{id}/cancel") {
        val me = call.staff(pool, *STAFF)
        val reason = call.body().str("reason")
        val s = pool.db.table("sessions").update(call.id(), mapOf("status" to "canceled", "cancel_reason" to reason)) ?: notFound()
        pool.db.table("audit").add(obj("action" to "session.cancel", "title" to "Отмена тренировки: ${s.str("group_name")} ${s.str("date")}",
            "actor_name" to me.user.str("first_name"), "who" to "staff", "payload" to obj("session_id" to s.id), "can_undo" to true))
        call.ok()
    }
    post("sessions/{id}/restore") {
        call.staff(pool, *STAFF)
        pool.db.table("sessions").update(call.id(), mapOf("status" to "planned", "cancel_reason" to null)) ?: notFound()
        // "restored" is always 0 here. Only the session's status and reason change.
        call.reply(obj("ok" to true, "restored" to 0))
    }
    post("sessions/{id}/move") {
        call.staff(pool, *STAFF)
        val id = call.id()
        val s = pool.db.table("sessions")[id] ?: notFound()
        val body = call.body()
        val startsAt = body.need("starts_at")
        // starts_at — «ГГГГ-ММ-ДДTЧЧ:ММ…»: дата и время начала по часам бассейна.
        val date = startsAt.take(10)
        val time = startsAt.drop(11).take(5)
        pool.db.table("sessions").update(id, mapOf(
            "date" to date, "starts_at" to time, "moved_from" to s.str("date"), "move_reason" to body.str("reason"),
        ))
        val notified = pool.db.table("athletes").find { it.inGroup(s.str("group_id")) }.size
        // No message goes out. "notified" is the number of athletes in the session's group.
        call.reply(obj("ok" to true, "notified" to notified))
    }
}

// ── На обзвон ──

private fun Route.attentionRoutes(pool: Pool) {
    get("dashboard/attention") {
        call.staff(pool, *STAFF)
        val handled = pool.db.table("attention_handled").all()
        fun done(kind: String, id: String?) = handled.any { it.str("kind") == kind && it.str("athlete_id") == id }
        val month = LocalDate.now().withDayOfMonth(1).toString()
        val athletes = pool.db.table("athletes").all()
        fun row(a: JsonObject, note: String) = obj(
            "athlete_id" to a.str("id"), "name" to a.kidName(),
            "group_name" to (a["groups"] as? kotlinx.serialization.json.JsonArray)?.firstOrNull()?.let { (it as JsonObject).str("name") },
            "phone" to a.str("parent_id")?.let { pool.db.users[it]?.str("phone") }, "note" to note,
        )
        val paidNow = pool.db.table("payments").find { it.str("month") == month }.mapNotNull { it.str("athlete_id") }.toSet()
        val expired = athletes.filter { it.str("id") !in paidNow && !done("expired", it.str("id")) }.map { row(it, "абонемент не продлён") }
        val marked = pool.db.table("bookings").find { it.str("status") == "attended" }.mapNotNull { it.str("athlete_id") }.toSet()
        val gone = athletes.filter { it.bool("gone") && it.str("id") !in marked && !done("gone", it.str("id")) }
            .map { row(it, "давно не был") }
        call.reply(obj("expired" to expired, "gone" to gone))
    }
    post("dashboard/attention/handled") {
        call.staff(pool, *STAFF)
        val body = call.body()
        val kind = body.need("kind")
        body.strings("athlete_ids").forEach { pool.db.table("attention_handled").add(obj("kind" to kind, "athlete_id" to it)) }
        call.ok()
    }
    post("dashboard/broadcast") {
        call.staff(pool, *STAFF)
        val body = call.body()
        val text = body.need("text")
        val parents = body.strings("athlete_ids").mapNotNull { pool.db.table("athletes")[it]?.str("parent_id") }.toSet()
        // Each distinct parent gets one stored notification row. Nothing is delivered beyond that
        // row.
        parents.forEach { pool.db.table("notifications").add(obj("user_id" to it, "title" to "Бассейн", "body" to text, "kind" to "info", "read" to false)) }
        call.reply(obj("sent" to parents.size))
    }
}

// ── Мероприятия ──

private fun Pool.staffEvent(e: JsonObject): JsonObject {
    val signups = db.table("event_signups").find { it.str("event_id") == e.str("id") }
    return e + mapOf("signed" to signups.size, "paid" to signups.count { it.str("paid_at") != null })
}

private fun Route.staffEventRoutes(pool: Pool) {
    val events = { pool.db.table("events") }
    get("staff/events") {
        call.staff(pool, *STAFF)
        call.reply(obj("items" to events().all().sortedBy { it.str("starts_on") }.map { pool.staffEvent(it) }))
    }
    post("staff/events") {
        call.staff(pool, "admin", "owner")
        val body = call.body()
        body.need("title"); body.need("starts_on")
        // Цена в мероприятии — строкой, как её читает список.
        val e = events().add(body + mapOf("active" to (body["active"] ?: true), "price" to (body["price"] as? JsonPrimitive)?.content))
        // "announced" is always 0. Creating an event announces it to no one here.
        call.reply(obj("id" to e.str("id"), "announced" to 0))
    }
    patch("staff/events/{id}") {
        call.staff(pool, "admin", "owner")
        val changes = call.body().filterValues { it !is kotlinx.serialization.json.JsonNull }
            .mapValues { (k, v) -> if (k == "price") (v as JsonPrimitive).content else v }
        events().update(call.id(), changes) ?: notFound()
        call.ok()
    }
    delete("staff/events/{id}") {
        call.staff(pool, "admin", "owner")
        val id = call.id()
        events().remove(id) ?: notFound()
        pool.db.table("event_signups").removeIf { it.str("event_id") == id }
        call.ok()
    }
    get("staff/events/{id}/roster") {
        call.staff(pool, *STAFF)
        val id = call.id()
        val items = pool.db.table("event_signups").find { it.str("event_id") == id }.map { s ->
            val a = pool.db.table("athletes")[s.str("athlete_id").orEmpty()]
            s + mapOf("athlete_name" to a?.kidName().orEmpty())
        }
        call.reply(obj("items" to items))
    }
    post("staff/events/{id}/paid/{athlete}") {
        call.staff(pool, "admin", "owner", "accountant")
        val s = pool.db.table("event_signups").first { it.str("event_id") == call.id() && it.str("athlete_id") == call.id("athlete") } ?: notFound()
        pool.db.table("event_signups").update(s.str("id")!!, mapOf("paid_at" to LocalDate.now().toString(), "paid_amount" to events()[call.id()]?.get("price")))
        call.ok()
    }
    delete("staff/events/{id}/paid/{athlete}") {
        call.staff(pool, "admin", "owner", "accountant")
        val s = pool.db.table("event_signups").first { it.str("event_id") == call.id() && it.str("athlete_id") == call.id("athlete") } ?: notFound()
        pool.db.table("event_signups").update(s.str("id")!!, mapOf("paid_at" to null, "paid_amount" to null))
        call.ok()
    }
    get("staff/events/{id}/receipts") {
        call.staff(pool, *STAFF)
        val e = events()[call.id()] ?: notFound()
        // One receipt a signed-up child; with athlete_id, that child's alone.
        val athleteId = call.request.queryParameters["athlete_id"]
        val rows = pool.db.table("event_signups").find { it.str("event_id") == e.id && (athleteId == null || it.str("athlete_id") == athleteId) }
        if (athleteId != null && rows.isEmpty()) notFound("Ребёнок не записан")
        val lines = rows.map { "${pool.db.table("athletes")[it.str("athlete_id").orEmpty()]?.kidName().orEmpty()}: ${e.str("price") ?: "0"} ₽" }
        call.respondBytes(pdfOf(listOf("receipts ${e.str("title")}") + lines), ContentType.Application.Pdf)
    }
}

// ── Зал славы ──

/** Сезон — учебный год «2026/27», с сентября. */
private fun seasonOf(day: LocalDate): String {
    val y = if (day.monthValue >= 9) day.year else day.year - 1
    return "$y/${(y + 1) % 100}"
}

private fun Route.hallRoutes(pool: Pool) {
    val noms = { pool.db.table("nominations") }
    val titles = { pool.db.table("titles") }
    get("hall/board") {
        call.staff(pool, *STAFF)
        val now = seasonOf(LocalDate.now())
        val season = call.request.queryParameters["season"] ?: now
        call.reply(obj(
            "season" to season, "nominations" to noms().all(),
            "titles" to titles().find { it.str("season") == season },
        ))
    }
    get("hall/nominations") {
        call.staff(pool, *STAFF)
        call.reply(obj("items" to noms().all(), "rules" to "Звание присуждают раз в сезон в каждой номинации."))
    }
    get("hall/candidates") {
        call.staff(pool, *STAFF)
        val season = call.request.queryParameters["season"].orEmpty()
        val code = call.request.queryParameters["code"].orEmpty()
        val awarded = titles().find { it.str("season") == season && it.str("nomination") == code }.mapNotNull { it.str("athlete_id") }
        val items = pool.db.table("athletes").all().filter { it.str("id") !in awarded && !it.bool("archived") }.map { a ->
            val medals = pool.db.table("awards").find { it.str("athlete_id") == a.str("id") }.size
            obj("nomination" to code, "athlete_id" to a.str("id"), "name" to a.kidName(), "reason" to "наград: $medals")
        }
        call.reply(obj("items" to items))
    }
    post("hall/nominations") {
        call.staff(pool, "admin", "owner")
        val body = call.body()
        val code = body.need("code")
        if (noms()[code] != null) badRequest("Номинация с таким кодом уже есть")
        noms().add(obj("id" to code, "code" to code, "title" to body.need("title"), "icon" to body.str("icon"), "rule" to body.str("rule")))
        call.ok()
    }
    patch("hall/nominations/{id}") {
        call.staff(pool, "admin", "owner")
        val body = call.body()
        noms().update(call.id(), mapOf("title" to body.need("title"), "icon" to body.str("icon"), "rule" to body.str("rule"))) ?: notFound()
        call.ok()
    }
    delete("hall/nominations/{id}") {
        call.staff(pool, "admin", "owner")
        noms().remove(call.id()) ?: notFound()
        call.ok()
    }
    post("hall/titles") {
        call.staff(pool, "admin", "owner")
        val body = call.body()
        val athleteId = body.need("athlete_id")
        val a = pool.athlete(athleteId)
        val code = body.need("code")
        val n = noms()[code] ?: notFound("Номинация не найдена")
        titles().add(obj(
            "nomination" to code, "athlete_id" to athleteId, "athlete_name" to a.kidName(),
            "title" to body.str("title"), "icon" to n.str("icon"), "season" to body.need("season"),
        ))
        call.ok()
    }
    delete("hall/titles/{id}") {
        call.staff(pool, "admin", "owner")
        titles().remove(call.id()) ?: notFound()
        call.ok()
    }
    get("hall/csv") {
        call.staff(pool, *STAFF)
        val season = call.request.queryParameters["season"].orEmpty()
        val lines = listOf("Номинация;Ребёнок;Звание") + titles().find { it.str("season") == season }
            .map { "${it.str("nomination")};${it.str("athlete_name")};${it.str("title").orEmpty()}" }
        call.respondBytes(lines.joinToString("\n").toByteArray(), ContentType.Text.CSV)
    }
}
