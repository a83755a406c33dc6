// Stand-in for the pool's API server: what a client (parent) calls — children, requests, anketa,
// certificates, visits, receipts, chat, events, media, awards and the second parent.
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveMultipart
import io.ktor.utils.io.readRemaining
import kotlinx.io.readByteArray
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject

/** Children the caller sees: own ones and those a main parent let them see. */
private fun Pool.childrenOf(userId: String): List<JsonObject> {
    val guarded = db.table("guardians").find { it.str("user_id") == userId }.mapNotNull { it.str("athlete_id") }
    return db.table("athletes").find { (it.str("parent_id") == userId || it.str("id") in guarded) && !it.bool("removed") }
}

/** The child by id, if the caller sees it; 404 otherwise. */
private fun Pool.childOf(call: ApplicationCall, id: String): JsonObject {
    val me = call.caller(this)
    return childrenOf(me.id).firstOrNull { it.str("id") == id } ?: notFound("Нет такого ребёнка")
}

/** A child as `me/athletes` shows it to [userId]. */
private fun Pool.athleteView(a: JsonObject, userId: String): JsonObject {
    val id = a.str("id")!!
    val approved = db.table("certificates").find { it.str("athlete_id") == id && it.str("status") == "approved" }
    val main = db.users[a.str("parent_id").orEmpty()]
    return a.without("parent_id") + mapOf(
        "makeup_left" to db.table("makeups").find { it.str("athlete_id") == id && !it.bool("used") }.size,
        "cert_valid_to" to approved.mapNotNull { it.str("valid_to") }.maxOrNull(),
        "parent_role" to if (a.str("parent_id") == userId) "parent" else "guardian",
        "main_parent" to main?.let { listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" ") },
    )
}

private fun items(rows: List<Any?>) = obj("items" to rows)

private fun ApplicationCall.param(name: String): String = parameters[name] ?: badRequest("Нет $name")

/** Sessions of the child's groups, with the child's booking mark. */
private fun Pool.visitsOf(a: JsonObject): List<JsonObject> {
    val groups = (a["groups"] as? kotlinx.serialization.json.JsonArray).orEmpty()
        .mapNotNull { (it as? JsonObject)?.str("id") }
    val athleteId = a.str("id")!!
    return db.table("sessions").find { it.str("group_id") in groups }.map { s ->
        val bookingId = "${s.str("id")}-$athleteId"
        val mark = db.table("bookings")[bookingId]
        obj(
            "booking_id" to bookingId,
            "session_id" to s.str("id"),
            "athlete_id" to athleteId,
            "athlete_name" to a.str("first_name"),
            "group_name" to s.str("group_name"),
            "starts_at" to "${s.str("date")}T${s.str("starts_at")}:00+07:00",
            "status" to (mark?.str("status") ?: "booked"),
            "late_minutes" to mark?.get("minutes"),
        )
    }
}

fun Route.clientRoutes(pool: Pool) {
    val db = pool.db

    // ---- Children ----
    get("me/athletes") {
        val me = call.caller(pool)
        call.reply(items(pool.childrenOf(me.id).map { pool.athleteView(it, me.id) }))
    }
    patch("me/athletes/{id}") {
        val a = pool.childOf(call, call.param("id"))
        val b = call.body()
        val changes = mapOf(
            "first_name" to b.str("name"), "last_name" to b.str("last_name"), "middle_name" to b.str("middle_name"),
            "birth_date" to b.str("birth_date"), "birth_year" to b["birth_year"],
        ).filterValues { it != null && it !is kotlinx.serialization.json.JsonNull }
        call.reply(db.table("athletes").update(a.str("id")!!, changes))
    }
    // The child leaves the list at once; the admin gets a request to take it off the books.
    delete("me/athletes/{id}") {
        val me = call.caller(pool)
        val a = pool.childOf(call, call.param("id"))
        if (a.str("parent_id") != me.id) forbidden("Убрать ребёнка может основной родитель")
        db.table("requests").add(obj("kind" to "remove_child", "athlete_id" to a.str("id"), "user_id" to me.id, "status" to "pending"))
        db.table("athletes").update(a.str("id")!!, mapOf("removed" to true))
        call.ok()
    }

    // ---- Requests ----
    get("requests/mine") {
        val me = call.caller(pool)
        call.reply(items(db.table("requests").find { it.str("user_id") == me.id }))
    }
    post("requests") {
        val me = call.caller(pool)
        val b = call.body()
        val row = db.table("requests").add(
            obj("kind" to b.need("kind"), "athlete_id" to b.str("athlete_id"), "group_id" to b.str("group_id"),
                "comment" to b.str("comment"), "user_id" to me.id, "status" to "pending"),
        )
        call.reply(obj("id" to row.str("id"), "status" to "pending"))
    }
    patch("requests/{id}") {
        val r = myRequest(pool, call)
        call.reply(db.table("requests").update(r.str("id")!!, mapOf("group_id" to call.body().need("group_id"))))
    }
    patch("requests/{id}/start") {
        val r = myRequest(pool, call)
        call.reply(db.table("requests").update(r.str("id")!!, mapOf("start_date" to call.body().need("start_date"))))
    }
    // Only a draft or a returned request can be sent (again).
    post("requests/{id}/submit") {
        val r = myRequest(pool, call)
        if (r.str("status") !in setOf("draft", "returned")) badRequest("Заявка уже отправлена")
        call.reply(db.table("requests").update(r.str("id")!!, mapOf("status" to "pending", "note" to null)))
    }

    // ---- Anketa and documents ----
    get("documents/athlete/{id}") {
        val a = pool.childOf(call, call.param("id"))
        val doc = db.table("anketas")[a.str("id")!!]
        call.reply(
            obj(
                "athlete_id" to a.str("id"),
                "data" to (doc?.get("data") ?: obj()),
                "saved" to (doc != null),
                "updated_at" to doc?.str("updated_at"),
                "kinds" to listOf(obj("key" to "contract", "title" to "Договор"), obj("key" to "consent", "title" to "Согласие на обработку данных")),
            ),
        )
    }
    put("documents/athlete/{id}") {
        val a = pool.childOf(call, call.param("id"))
        val b = call.body()
        val at = now()
        db.table("anketas").add(obj("id" to a.str("id"), "data" to (b["data"] ?: obj()), "updated_at" to at))
        call.reply(obj("updated_at" to at))
    }
    get("documents/athlete/{id}/{kind}") {
        val a = pool.childOf(call, call.param("id"))
        val data = db.table("anketas")[a.str("id")!!]?.get("data") as? JsonObject ?: badRequest("Сначала заполните анкету")
        val text = "%PDF-1.4\n% ${call.param("kind")}: ${data.str("customer_fio").orEmpty()}\n"
        call.respondBytes(text.toByteArray(), ContentType.Application.Pdf)
    }

    // ---- Certificates ----
    get("certificates/athlete/{id}") {
        val a = pool.childOf(call, call.param("id"))
        call.reply(items(db.table("certificates").find { it.str("athlete_id") == a.str("id") }.reversed()))
    }
    post("certificates") {
        val me = call.caller(pool)
        val b = call.body()
        val a = pool.childOf(call, b.need("athlete_id"))
        val row = db.table("certificates").add(
            obj("athlete_id" to a.str("id"), "kind" to b.need("kind"), "attachment_id" to b.str("attachment_id"),
                "absent_from" to b.str("absent_from"), "absent_to" to b.str("absent_to"), "status" to "pending", "user_id" to me.id),
        )
        call.reply(row)
    }
    // Trainings of the child's groups that fall into the sick days: past ones are recalculated,
    // future ones only counted.
    get("certificates/estimate/{id}") {
        val a = pool.childOf(call, call.param("id"))
        val from = LocalDate.parse(call.request.queryParameters["from"] ?: badRequest("Нет from"))
        val to = call.request.queryParameters["to"]?.let(LocalDate::parse) ?: LocalDate.now()
        val days = pool.visitsOf(a).map { LocalDate.parse(it.str("starts_at")!!.take(10)) }.filter { it in from..to }
        val today = LocalDate.now()
        call.reply(obj(
            "lessons" to days.count { it <= today },
            "future" to days.count { it > today },
            "nothing_reason" to if (days.isEmpty()) "В эти дни тренировок не было" else null,
        ))
    }
    get("certificates/recalc/{id}") {
        val a = pool.childOf(call, call.param("id"))
        call.reply(items(db.table("recalc_offers").find { it.str("athlete_id") == a.str("id") }))
    }

    // ---- Visits ----
    get("visits/my") {
        val me = call.caller(pool)
        call.reply(items(pool.childrenOf(me.id).flatMap { pool.visitsOf(it) }.sortedBy { it.str("starts_at") }))
    }
    get("visits/history/{id}") {
        val a = pool.childOf(call, call.param("id"))
        val now = Instant.now().toString()
        call.reply(items(pool.visitsOf(a).filter { it.str("starts_at")!! < now || it.str("status") != "booked" }))
    }
    // "Late" needs the booking not yet over; "absent" is the "не придёт" mark.
    post("visits/{id}/warn") {
        val id = call.param("id")
        val b = call.body()
        val category = b.need("category")
        if (category !in setOf("late", "absent")) badRequest("Неизвестное предупреждение")
        val status = if (category == "absent") "canceled" else "late"
        db.table("bookings").add(obj("id" to id, "status" to status, "minutes" to b["minutes"]))
        call.reply(obj("ok" to true, "status" to status))
    }
    post("visits/{id}/unwarn") {
        db.table("bookings").remove(call.param("id"))
        call.reply(obj("ok" to true, "makeup_revoked" to false))
    }
    get("visits/makeup/{id}") {
        val a = pool.childOf(call, call.param("id"))
        call.reply(items(db.table("makeups").find { it.str("athlete_id") == a.str("id") && !it.bool("used") }))
    }
    // Free places in other groups' coming sessions.
    get("visits/makeup/{id}/slots") {
        val a = pool.childOf(call, call.param("id"))
        val own = pool.visitsOf(a).mapNotNull { it.str("session_id") }.toSet()
        val today = LocalDate.now().toString()
        call.reply(items(db.table("sessions").find { it.str("id") !in own && it.str("date")!! >= today }.map {
            obj("session_id" to it.str("id"), "starts_at" to "${it.str("date")}T${it.str("starts_at")}:00+07:00", "group_name" to it.str("group_name"))
        }))
    }
    get("visits/plan/{id}") {
        val a = pool.childOf(call, call.param("id"))
        call.reply(items(db.table("plans").find { it.str("athlete_id") == a.str("id") }))
    }
    post("visits/plan") {
        val b = call.body()
        val a = pool.childOf(call, b.need("athlete_id"))
        call.reply(db.table("plans").add(obj("athlete_id" to a.str("id"), "slot_id" to b.need("slot_id"))))
    }
    delete("visits/plan/{athlete}/{slot}") {
        val a = pool.childOf(call, call.param("athlete"))
        db.table("plans").removeIf { it.str("athlete_id") == a.str("id") && it.str("slot_id") == call.param("slot") }
        call.ok()
    }

    // ---- Receipts ----
    get("documents/receipts/mine/{id}") {
        val a = pool.childOf(call, call.param("id"))
        call.reply(items(db.table("receipts").find { it.str("athlete_id") == a.str("id") }.map { r ->
            r + mapOf("disputed" to db.table("requests").all().any {
                it.str("kind") == "receipt_dispute" && it.str("comment").orEmpty().startsWith("Квитанция ${r.str("id")}:")
            })
        }))
    }

    // ---- Chat with the pool ----
    get("chat") {
        val me = call.caller(pool)
        call.reply(items(db.table("chat").find { it.str("client_id") == me.id }.map { it + mapOf("mine" to (it.str("author_id") == me.id)) }))
    }
    post("chat") {
        val me = call.caller(pool)
        val b = call.body()
        val row = db.table("chat").add(obj("client_id" to me.id, "author_id" to me.id, "text" to b.need("text"),
            "attachment_id" to b.str("attachment_id"), "topic" to b.str("topic")))
        call.reply(row)
    }

    // ---- Awards ----
    get("awards/athlete/{id}") {
        val a = pool.childOf(call, call.param("id"))
        val list = db.table("awards").find { it.str("athlete_id") == a.str("id") }
        val medals = list.count { it.str("kind") == "medal" }
        call.reply(obj("medals" to medals, "cups" to medals / 10, "to_next_cup" to 10 - medals % 10, "items" to list.reversed()))
    }
    get("hall") {
        call.caller(pool)
        call.reply(items(db.table("hall").all()))
    }

    // ---- Events ----
    get("events") {
        val me = call.caller(pool)
        val kids = pool.childrenOf(me.id).associateBy { it.str("id") }
        call.reply(items(db.table("events").all().map { e ->
            val mine = db.table("event_signups").find { it.str("event_id") == e.str("id") && it.str("athlete_id") in kids }
                .map { it + mapOf("name" to kids[it.str("athlete_id")]?.str("first_name")) }
            e + mapOf("mine" to mine)
        }))
    }
    post("events/{id}/signup") {
        val e = db.table("events")[call.param("id")] ?: notFound()
        if (!e.bool("active")) badRequest("Запись закрыта")
        val a = pool.childOf(call, call.body().need("athlete_id"))
        val id = "${e.str("id")}-${a.str("id")}"
        db.table("event_signups").add(obj("id" to id, "event_id" to e.str("id"), "athlete_id" to a.str("id"), "qr_attachment_id" to e.str("qr_attachment_id")))
        call.ok()
    }
    delete("events/{id}/signup/{athlete}") {
        val a = pool.childOf(call, call.param("athlete"))
        db.table("event_signups").remove("${call.param("id")}-${a.str("id")}") ?: notFound("Записи нет")
        call.ok()
    }

    // ---- Photos and videos ----
    get("media") {
        val me = call.caller(pool)
        val kids = pool.childrenOf(me.id)
        val ids = kids.mapNotNull { it.str("id") }.toSet()
        val groups = kids.flatMap { k -> (k["groups"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.str("id") } }.toSet()
        val hidden = db.table("media_hidden").find { it.str("user_id") == me.id }.mapNotNull { it.str("post_id") }.toSet()
        call.reply(items(db.table("media").find {
            it.str("id") !in hidden && (it.str("athlete_id")?.let { a -> a in ids } ?: (it.str("group_id") in groups))
        }.reversed()))
    }
    get("media/{post}/files/{file}") {
        call.caller(pool)
        val post = db.table("media")[call.param("post")] ?: notFound()
        val file = (post["files"] as? kotlinx.serialization.json.JsonArray).orEmpty().mapNotNull { it as? JsonObject }
            .firstOrNull { it.str("id") == call.param("file") } ?: notFound()
        call.respondBytes(fileBytes(file.str("id")!!), ContentType.parse(file.str("mime") ?: "image/png"))
    }
    post("media/{id}/hide") {
        val me = call.caller(pool)
        db.table("media_hidden").add(obj("post_id" to call.param("id"), "user_id" to me.id))
        call.reply(obj("ok" to true))
    }
    post("photo-consent") {
        val me = call.caller(pool)
        val b = call.body()
        val consent = b.bool("consent")
        val kids = b.str("athlete_id")?.let { listOf(pool.childOf(call, it)) } ?: pool.childrenOf(me.id).filter { it.str("parent_id") == me.id }
        kids.forEach { db.table("athletes").update(it.str("id")!!, mapOf("photo_consent" to consent, "photo_consent_at" to now())) }
        call.reply(obj("ok" to true, "updated" to kids.size))
    }

    // ---- Rate the coach ----
    get("reviews/pending") {
        val me = call.caller(pool)
        call.reply(items(db.table("reviews").find { it.str("user_id") == me.id && it["stars"] == null }))
    }
    post("reviews") {
        val me = call.caller(pool)
        val b = call.body()
        val id = b.need("review_id")
        val r = db.table("reviews")[id]?.takeIf { it.str("user_id") == me.id } ?: notFound()
        call.reply(db.table("reviews").update(r.str("id")!!, mapOf("stars" to b["stars"], "text" to b.str("text"))))
    }

    // ---- Second parent ----
    get("me/guardians") {
        val me = call.caller(pool)
        val own = pool.childrenOf(me.id).filter { it.str("parent_id") == me.id }.mapNotNull { it.str("id") }.toSet()
        val links = db.table("guardians").find { it.str("athlete_id") in own }.map { g ->
            val u = db.users[g.str("user_id")!!]
            g + mapOf("name" to u?.let { listOfNotNull(it.str("first_name"), it.str("last_name")).joinToString(" ") }, "phone" to u?.str("phone"))
        }
        val asks = db.table("guardian_requests")
        call.reply(obj(
            "guardians" to links,
            "invites" to db.table("guardian_invites").find { it.str("athlete_id") in own }.map { it.without("token") },
            "requests" to asks.find { it.str("athlete_id") in own && it.str("status") == "pending" },
            "asked" to asks.find { it.str("user_id") == me.id && it.str("status") == "pending" }.map {
                it + mapOf("expired" to (it.str("expires_at")!! < now()))
            },
        ))
    }
    post("me/athletes/{id}/guardian-invites") {
        val me = call.caller(pool)
        val a = pool.childOf(call, call.param("id"))
        if (a.str("parent_id") != me.id) forbidden("Приглашает основной родитель")
        val b = call.body()
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        val expires = Instant.now().plus(7, ChronoUnit.DAYS).toString()
        val row = db.table("guardian_invites").add(obj("athlete_id" to a.str("id"), "name" to b.str("name"),
            "phone" to digits(b.need("phone")), "token" to token, "expires_at" to expires))
        call.reply(row.without("token") + mapOf("url" to "https://club.example/invite/#$token", "text" to "Приглашение в кабинет бассейна: https://club.example/invite/#$token"))
    }
    delete("me/guardian-invites/{id}") {
        call.caller(pool)
        db.table("guardian_invites").remove(call.param("id")) ?: notFound()
        call.ok()
    }
    // The invite works only for the phone it was sent to.
    post("me/guardian-invites/accept") {
        val me = call.caller(pool)
        val token = call.body().need("token")
        val inv = db.table("guardian_invites").first { it.str("token") == token } ?: notFound("Приглашение не найдено")
        if (inv.str("expires_at")!! < now()) badRequest("Срок приглашения вышел")
        if (digits(me.user.str("phone")) != inv.str("phone")) forbidden("Приглашение отправлено на другой номер")
        db.table("guardians").add(obj("athlete_id" to inv.str("athlete_id"), "user_id" to me.id))
        db.table("guardian_invites").remove(inv.str("id")!!)
        call.reply(obj("ok" to true, "athlete_id" to inv.str("athlete_id")))
    }
    delete("me/athletes/{athlete}/guardians/{user}") {
        val me = call.caller(pool)
        val a = pool.childOf(call, call.param("athlete"))
        // The main parent removes the second one; the second one may leave.
        if (a.str("parent_id") != me.id && call.param("user") != me.id) forbidden()
        db.table("guardians").removeIf { it.str("athlete_id") == a.str("id") && it.str("user_id") == call.param("user") }
        call.ok()
    }
    // A second parent whose signup met an enrolled child asks the main parent for access.
    post("me/guardian-requests") {
        val me = call.caller(pool)
        val request = db.table("requests")[call.body().need("request_id")]?.takeIf { it.str("user_id") == me.id } ?: notFound()
        val athleteId = request.str("match_athlete_id") ?: request.str("athlete_id") ?: badRequest("Ребёнок не найден")
        val row = db.table("guardian_requests").add(obj("athlete_id" to athleteId, "user_id" to me.id, "status" to "pending",
            "name" to me.user.str("first_name"), "phone" to me.user.str("phone"),
            "expires_at" to Instant.now().plus(14, ChronoUnit.DAYS).toString()))
        db.table("requests").remove(request.str("id")!!)
        call.reply(row)
    }
    delete("me/guardian-requests/{id}") {
        val me = call.caller(pool)
        db.table("guardian_requests").removeIf { it.str("id") == call.param("id") && it.str("user_id") == me.id }
        call.ok()
    }
    post("me/guardian-requests/{id}/renew") {
        call.caller(pool)
        call.reply(db.table("guardian_requests").update(call.param("id"), mapOf("expires_at" to Instant.now().plus(14, ChronoUnit.DAYS).toString())) ?: notFound())
    }
    post("me/guardian-requests/{id}/approve") {
        val r = guardianRequestToMe(pool, call)
        db.table("guardians").add(obj("athlete_id" to r.str("athlete_id"), "user_id" to r.str("user_id")))
        call.reply(db.table("guardian_requests").update(r.str("id")!!, mapOf("status" to "approved")))
    }
    post("me/guardian-requests/{id}/decline") {
        val r = guardianRequestToMe(pool, call)
        db.table("guardian_requests").update(r.str("id")!!, mapOf("status" to "declined"))
        call.ok()
    }
}

private fun myRequest(pool: Pool, call: ApplicationCall): JsonObject {
    val me = call.caller(pool)
    return pool.db.table("requests")[call.parameters["id"].orEmpty()]?.takeIf { it.str("user_id") == me.id } ?: notFound("Заявка не найдена")
}

private fun guardianRequestToMe(pool: Pool, call: ApplicationCall): JsonObject {
    val me = call.caller(pool)
    val r = pool.db.table("guardian_requests")[call.parameters["id"].orEmpty()] ?: notFound()
    if (pool.db.table("athletes")[r.str("athlete_id").orEmpty()]?.str("parent_id") != me.id) forbidden()
    return r
}

/** A tiny valid PNG stands in for every stored photo. */
private fun fileBytes(@Suppress("UNUSED_PARAMETER") id: String): ByteArray = java.util.Base64.getDecoder().decode(
    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
)

/** Uploaded files in memory: bytes and type by id. */
private val files = java.util.concurrent.ConcurrentHashMap<String, Pair<ByteArray, String>>()
private val fileIds = java.util.concurrent.atomic.AtomicLong(1)

/** Files (uploads, QR) and the caller's notifications. */
fun Route.fileAndNotificationRoutes(pool: Pool) {
    post("files") {
        call.caller(pool)
        var stored: Pair<ByteArray, String>? = null
        var name = "file"
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem) {
                name = part.originalFileName ?: name
                stored = part.provider().readRemaining().readByteArray() to (part.contentType?.toString() ?: "application/octet-stream")
            }
            part.dispose()
        }
        val got = stored ?: badRequest("Нет файла")
        val id = "f-up${fileIds.getAndIncrement()}"
        files[id] = got
        call.reply(obj("id" to id, "name" to name, "mime" to got.second, "size" to got.first.size))
    }
    get("files/{id}") {
        call.caller(pool)
        val id = call.parameters["id"].orEmpty()
        val (bytes, mime) = files[id] ?: (fileBytes(id) to "image/png").takeIf { pool.db.table("files")[id] != null } ?: notFound()
        call.respondBytes(bytes, ContentType.parse(mime))
    }
    get("notifications") {
        val me = call.caller(pool)
        val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: Int.MAX_VALUE
        call.reply(items(pool.db.table("notifications").find { it.str("user_id") == me.id }.reversed().take(limit).map {
            it + mapOf("read_at" to (it.str("read_at") ?: if (it.bool("read")) it.str("created_at") else null))
        }))
    }
    post("notifications/read") {
        val me = call.caller(pool)
        val t = pool.db.table("notifications")
        t.find { it.str("user_id") == me.id && it.str("read_at") == null }.forEach { t.update(it.str("id")!!, mapOf("read_at" to now())) }
        call.ok()
    }
    post("notifications/clear") {
        val me = call.caller(pool)
        call.reply(obj("removed" to pool.db.table("notifications").removeIf { it.str("user_id") == me.id }))
    }
    post("notifications/clear-read") {
        val me = call.caller(pool)
        call.reply(obj("removed" to pool.db.table("notifications").removeIf { it.str("user_id") == me.id && (it.str("read_at") != null || it.bool("read")) }))
    }
}
