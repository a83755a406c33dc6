// Stand-in for the pool's API server: the admin's calls (summary, clients and athlete cards, groups,
// the inbox of requests and certificates, reminders).
package ru.pelvovan.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private val STAFF = arrayOf("admin", "owner")

private fun JsonObject.number(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

private fun JsonObject.name(): String =
    listOf(str("last_name"), str("first_name")).filterNot { it.isNullOrBlank() }.joinToString(" ")

private fun Table.need(id: String): JsonObject = this[id] ?: notFound()

/** Takes a child off the family's and the office's lists (and out of its groups). */
private fun Table.archive(id: String) = update(id, mapOf("archived" to true, "archived_at" to now(), "groups" to emptyList<Any>()))

/** The child's groups become [now]; each group it leaves goes to its "left_groups", with the day it left. */
private fun Table.regroup(a: JsonObject, now: List<JsonObject>) = update(a.str("id")!!, mapOf("groups" to now,
    "left_groups" to a.stays().filter { it.str("left_on") != null || it.str("id") !in now.map { n -> n.str("id") } }
        .map { it + mapOf("left_on" to (it.str("left_on") ?: LocalDate.now().toString())) }))

private fun Pool.members(groupId: String) =
    db.table("athletes").find { it.groupIds().contains(groupId) && it.str("archived_at") == null }

/** A group as the app reads it: counts, free places and slots with start times. */
private fun Pool.groupView(g: JsonObject): JsonObject {
    val id = g.str("id")!!
    val enrolled = members(id).size
    val capacity = g.number("capacity") ?: 0
    val slots = (g["slots"] as? JsonArray).orEmpty().map {
        val s = it.jsonObject
        s + mapOf("start_time" to (s.str("start_time") ?: s.str("time")))
    }
    return g + mapOf("enrolled" to enrolled, "free" to (capacity - enrolled).coerceAtLeast(0), "slots" to slots)
}

/** The users of [userId]'s family: those who share its family_id, or the user alone. */
fun Pool.familyOf(userId: String?): List<String?> {
    val family = userId?.let { db.users[it] }?.str("family_id") ?: return listOf(userId)
    return db.users.find { it.str("family_id") == family }.map { it.id }
}

/** Paid for this month: a subscription sold, or a payment recorded for the month. */
private fun Pool.paidNow(a: JsonObject): Boolean = a.bool("paid") ||
    db.table("payments").first { it.str("athlete_id") == a.str("id") && it.str("month") == thisMonth() } != null

/** An approved health or enterobiasis certificate still in force: the child may swim. */
private fun JsonObject.admits(): Boolean = str("status") == "approved" && str("kind") in setOf("clearance", "enterobiasis") &&
    (str("valid_to") ?: "9999") >= LocalDate.now().toString()

/** The athlete card: the child, the groups, the parent and the other adults of the family, certificates and subscriptions. */
private fun Pool.card(a: JsonObject): JsonObject {
    val parent = a.str("parent_id")?.let { db.users[it] }
    val family = familyOf(a.str("parent_id")).filter { it != a.str("parent_id") }.mapNotNull { db.users[it.orEmpty()] }
    val certificates = db.table("certificates").find { it.str("athlete_id") == a.str("id") && it.str("kind") != null }
    return obj(
        "athlete" to obj(
            "id" to a.str("id"), "name" to a.name(), "birth_year" to a.number("birth_year"),
            "contact_phone" to parent?.str("phone"), "contact_name" to parent?.name(),
            "photo_consent" to a["photo_consent"], "archived_at" to a["archived_at"], "manual" to a.bool("manual"),
            "cleared" to certificates.any { it.admits() },
            "health_status" to certificates.lastOrNull { it.str("kind") == "clearance" }?.str("status"),
        ),
        "groups" to a.groupIds().mapNotNull { db.table("groups")[it] }.map {
            obj("id" to it.str("id"), "name" to it.str("name"), "coach_name" to it.str("coach_name"))
        },
        "parent" to parent?.let { obj("id" to it.str("id"), "name" to it.name(), "phone" to it.str("phone")) },
        "family" to family.map { obj("id" to it.str("id"), "name" to it.name(), "phone" to it.str("phone")) },
        "certificates" to certificates,
        "subscriptions" to db.table("subscriptions").find { it.str("athlete_id") == a.str("id") },
    )
}

/** A parent row of the client search, with the children. */
private fun Pool.clientRow(u: JsonObject) = obj(
    "id" to u.str("id"), "last_name" to u.str("last_name"), "first_name" to u.str("first_name"), "phone" to u.str("phone"),
    "athletes" to db.table("athletes").find { it.str("parent_id") == u.str("id") && it.str("archived_at") == null }
        .map { obj("id" to it.str("id"), "name" to it.name()) },
)

/** The group whose members the caller changes: the admin and owner any group, a coach only their own. */
private fun Pool.groupOfCaller(call: ApplicationCall): JsonObject {
    val me = call.staff(this, *STAFF, "coach")
    val g = db.table("groups").need(call.id())
    if (me.role == "coach" && g.str("coach_id") != me.id) forbidden()
    return g
}

/** Decides a request: stores the status, who decided and the note (the reply the family reads as review_note). The family
 *  that asked hears of it: an approval in its notifications, a refusal or a return with the reason in «Сообщения». */
private fun Pool.decide(call: ApplicationCall, status: String, note: String?): JsonObject {
    val id = call.id()
    db.table("requests").need(id)
    val r = db.table("requests").update(id, mapOf("status" to status, "review_note" to note, "decided_at" to now()))!!
    // The parent: the request's author, the account with its phone, or the child's parent (a coach's request has none yet).
    val parent = r.str("user_id") ?: r.str("author_phone")?.let { p -> db.users.first { digits(it.str("phone")) == digits(p) }?.id }
        ?: r.str("athlete_id")?.let { db.table("athletes")[it] }?.str("parent_id") ?: return r
    val what = "${inboxRow(r).str("who")}: ${KIND_WORDS[r.str("kind")] ?: r.str("kind")}"
    val why = note?.takeIf { it.isNotBlank() }
    if (status == "approved") notify(parent, "request", "Заявка одобрена", what + why?.let { ". $it" }.orEmpty())
    if (status == "rejected" || status == "returned") {
        val text = "Заявка ($what) ${if (status == "rejected") "отклонена" else "возвращена на исправление"}" + why?.let { ": $it" }.orEmpty()
        db.table("chat").add(obj("client_id" to parent, "body" to text, "from_staff" to true, "author" to call.caller(this).user.name()))
        notify(parent, "chat", "Сообщение бассейна", text, mapOf("type" to "chat"))
    }
    return r
}

/** An inbox row with whom it is about (the child it names) and who sent it. */
private fun Pool.inboxRow(r: JsonObject): JsonObject {
    val author = r.str("user_id")?.let { db.users[it] }
    val who = r.str("who") ?: r.str("athlete_id")?.let { db.table("athletes")[it] }?.name() ?: r.str("athlete_name") ?: r.name()
    return r + mapOf("who" to who, "author_name" to (r.str("author_name") ?: author?.name()),
        "author_phone" to (r.str("author_phone") ?: author?.str("phone")))
}

/** A coach's absence report as an inbox row of kind "absence": open ones wait, answered ones are decided. */
private fun Pool.absenceRow(r: JsonObject): JsonObject {
    val a = db.table("athletes")[r.str("athlete_id").orEmpty()]
    val parent = a?.str("parent_id")?.let { db.users[it] }
    val groups = a?.groupIds().orEmpty().mapNotNull { db.table("groups")[it] }
        .map { obj("id" to it.id, "name" to it.str("name"), "coach_name" to it.str("coach_name")) }
    return obj(
        "id" to r.id, "kind" to "absence", "who" to (a?.name() ?: r.str("child_name")), "status" to (if (r.str("status") == "open") "pending" else "approved"),
        "athlete_id" to r.str("athlete_id"), "comment" to r.str("note"), "created_at" to r.str("created_at"), "review_note" to r.str("answer"),
        "absence" to obj(
            "child_first_name" to a?.str("first_name"), "groups" to groups, "groups_now" to groups, "coach_name" to r.str("coach_name"),
            "parent_id" to parent?.id, "parent_name" to parent?.name(), "parent_phone" to parent?.str("phone"), "reporter_role" to "coach",
            "answer" to r.str("answer"), "outcome_title" to r.str("outcome_title"),
        ),
    )
}

/** The admin's answers to an absence report, as the coach reads them. */
private val ABSENCE_OUTCOMES = mapOf(
    "will_attend" to "Будет ходить", "transferred" to "Переведён", "never" to "Не будет ходить",
    "seen" to "Принято к сведению", "note" to "Ответ администратора", "closed" to "Закрыто",
)

/** Approves a coach's «Добавить ребёнка»: the parent is the chosen family, the one with the request's phone or a new
 *  account; the child is made in that family and the request's group. */
private fun Pool.approveCoach(r: JsonObject, familyUserId: String?): JsonObject {
    val phone = digits(r.str("phone"))
    val chosen = familyUserId?.let { db.users.need(it) }
    val existing = chosen ?: db.users.first { digits(it.str("phone")) == phone && !it.bool("deleted") }
    val password = if (existing == null) "123456" else null
    val parentName = r.str("parent_name")?.trim().orEmpty()
    val parent = existing ?: db.users.add(obj(
        "phone" to phone, "password" to password, "password_is_default" to true, "roles" to listOf("client"),
        "last_name" to parentName.substringBefore(' ').ifBlank { null }, "first_name" to parentName.substringAfter(' ', "").trim().ifBlank { null },
    ))
    val group = r.str("group_id")?.let { db.table("groups")[it] }
    val athlete = db.table("athletes").add(obj(
        "parent_id" to parent.id, "last_name" to r.str("last_name"), "first_name" to r.str("first_name"), "middle_name" to r.str("middle_name"),
        "birth_date" to r.str("birth_date"), "birth_year" to (r.number("birth_year") ?: r.str("birth_date")?.take(4)?.toIntOrNull()),
        "manual" to true, "added_by_id" to r.str("coach_id"), "comment" to r.str("comment"),
        "groups" to listOfNotNull(group?.let { obj("id" to it.id, "name" to it.str("name")) }),
    ))
    db.table("requests").update(r.id, mapOf("athlete_id" to athlete.id))
    r.str("coach_id")?.let { notify(it, "request", "Заявка одобрена", "${athlete.name()}: ${group?.str("name").orEmpty()}") }
    return obj(
        "ok" to true, "athlete_id" to athlete.id, "family_created" to (existing == null), "family_chosen" to (chosen != null),
        "password" to password, "parent_phone" to parent.str("phone"), "parent_name" to parent.name(), "group" to group?.str("name"),
    )
}

fun Route.adminRoutes(pool: Pool) {
    val athletes = pool.db.table("athletes")
    val groups = pool.db.table("groups")
    val requests = pool.db.table("requests")
    val certificates = pool.db.table("certificates")

    get("dashboard/summary") {
        call.staff(pool, *STAFF)
        val today = LocalDate.now().toString()
        call.reply(obj(
            "athletes" to athletes.find { it.str("archived_at") == null }.size,
            "groups" to groups.all().size,
            "sessions_today" to pool.db.table("sessions").find { it.str("date") == today }.size,
            "unpaid" to athletes.find { it.str("archived_at") == null && !pool.paidNow(it) }.size,
        ))
    }
    get("dashboard/missing") {
        call.staff(pool, *STAFF)
        val certified = certificates.find { it.str("status") == "approved" }.mapNotNull { it.str("athlete_id") }.toSet()
        call.reply(obj("items" to athletes.find { it.str("archived_at") == null }.map { a ->
            obj(
                "id" to a.str("id"), "name" to a.name(), "birth_year" to a.number("birth_year"),
                "no_cert" to (a.str("id") !in certified), "no_docs" to !a.bool("docs"), "unpaid" to !pool.paidNow(a),
                "parent_phone" to a.str("parent_id")?.let { pool.db.users[it]?.str("phone") },
                "reminded_cert" to a.str("reminded_cert"), "reminded_docs" to a.str("reminded_docs"), "reminded_payment" to a.str("reminded_payment"),
            )
        }))
    }
    // dashboard/remind: coachRoutes serves it for every caller (it also stamps reminded_<kind>).

    post("staff/members") {
        call.staff(pool, *STAFF)
        val b = call.body()
        pool.db.users.add(obj(
            "phone" to digits(b.need("phone")), "password" to "123456", "password_is_default" to true,
            "first_name" to b.str("first_name"), "last_name" to b.str("last_name"), "roles" to listOf(b.str("role") ?: "coach"),
        ))
        call.reply(obj("ok" to true), HttpStatusCode.Created)
    }

    get("staff/clients") {
        call.staff(pool, *STAFF)
        val q = call.request.queryParameters["q"]?.trim()?.lowercase().orEmpty()
        val qDigits = digits(q)
        val parents = pool.db.users.find { "client" in it.roles() }.filter { u ->
            q.isEmpty() || u.name().lowercase().contains(q) || (qDigits.length >= 3 && digits(u.str("phone")).contains(qDigits)) ||
                athletes.find { it.str("parent_id") == u.str("id") }.any { it.name().lowercase().contains(q) }
        }
        call.reply(obj("items" to parents.map { pool.clientRow(it) }))
    }
    post("staff/clients") {
        call.staff(pool, *STAFF)
        val b = call.body()
        val phone = digits(b.need("parent_phone"))
        val existing = pool.db.users.first { digits(it.str("phone")) == phone }
        val password = if (existing == null) "123456" else null
        val parent = existing ?: pool.db.users.add(obj(
            "phone" to phone, "password" to password, "password_is_default" to true, "roles" to listOf("client"),
            "last_name" to b.str("parent_last"), "first_name" to b.str("parent_first"),
        ))
        val group = b.str("group_name")?.let { groups[it] }
        val athlete = athletes.add(obj(
            "parent_id" to parent.str("id"), "last_name" to b.str("child_last"), "first_name" to b.str("child_first"),
            "birth_year" to b.number("birth_year"), "manual" to true, "comment" to b.str("comment"),
            "groups" to listOfNotNull(group?.let { obj("id" to it.str("id"), "name" to it.str("name")) }),
        ))
        call.reply(obj(
            "athlete_id" to athlete.str("id"), "athlete_created" to true, "enrolled" to (group != null),
            "password" to password, "parent_phone" to phone, "parent_name" to parent.name(),
        ), HttpStatusCode.Created)
    }
    get("staff/clients/twin-check") {
        call.staff(pool, *STAFF)
        val p = call.request.queryParameters
        val same = athletes.find {
            it.str("last_name").equals(p["last_name"], true) && it.str("first_name").equals(p["first_name"], true) &&
                it.number("birth_year")?.toString() == p["birth_year"]
        }
        call.reply(obj("twins" to same.map { a ->
            val parent = a.str("parent_id")?.let { pool.db.users[it] }
            obj("athlete_id" to a.str("id"), "name" to a.name(), "birth_year" to a.number("birth_year"),
                "parent_name" to parent?.name(), "parent_phone" to parent?.str("phone"),
                "same_family" to (parent != null && digits(parent.str("phone")) == digits(p["phone"])),
                "groups" to (a["groups"] as? JsonArray).orEmpty().mapNotNull { it.jsonObject.str("name") }.joinToString(", ").ifEmpty { null })
        }))
    }
    get("staff/clients/twins") {
        call.staff(pool, *STAFF)
        val different = pool.db.table("twins_different").all().map { it.str("key") }.toSet()
        val live = athletes.find { it.str("archived_at") == null }
        val pairs = live.flatMapIndexed { i, a -> live.drop(i + 1).map { a to it } }
            .filter { (a, b) -> a.name().equals(b.name(), true) && a.number("birth_year") == b.number("birth_year") }
            .map { (a, b) -> "${a.str("id")}-${b.str("id")}" to (a to b) }
            .filter { it.first !in different }
        call.reply(obj("items" to pairs.map { (key, p) ->
            obj("key" to key, "a" to obj("athlete_id" to p.first.str("id"), "name" to p.first.name()),
                "b" to obj("athlete_id" to p.second.str("id"), "name" to p.second.name()))
        }))
    }
    post("staff/clients/twins/different") {
        call.staff(pool, *STAFF)
        val b = call.body()
        pool.db.table("twins_different").add(obj("key" to "${b.str("athlete_a")}-${b.str("athlete_b")}"))
        call.ok()
    }

    get("staff/athletes/{id}") {
        call.staff(pool, *STAFF)
        call.reply(pool.card(athletes.need(call.id())))
    }
    patch("staff/athletes/{id}") {
        call.staff(pool, *STAFF)
        val b = call.body()
        athletes.need(call.id())
        athletes.update(call.id(), b.filterKeys { it in setOf("first_name", "last_name", "middle_name", "birth_year") }.filterValues { it !is kotlinx.serialization.json.JsonNull })
        call.ok()
    }
    delete("staff/athletes/{id}") {
        call.staff(pool, *STAFF)
        athletes.need(call.id())
        athletes.archive(call.id())
        call.ok()
    }
    delete("staff/athletes/{id}/history") {
        call.staff(pool, *STAFF)
        athletes.need(call.id())
        val subs = pool.db.table("subscriptions").removeIf { it.str("athlete_id") == call.id() }
        val certs = certificates.removeIf { it.str("athlete_id") == call.id() }
        val visits = listOf("bookings", "marks").sumOf { t -> pool.db.table(t).removeIf { it.str("athlete_id") == call.id() } }
        call.reply(obj("visits" to visits, "subscriptions" to subs, "certificates" to certs))
    }
    post("staff/athletes/{id}/owner") {
        call.staff(pool, *STAFF)
        val to = pool.db.users.need(call.body().need("user_id"))
        athletes.update(call.id(), mapOf("parent_id" to to.str("id"))) ?: notFound()
        call.ok()
    }
    // staff/users/{id}/password-reset and /phone: staffRoutes serves them (admin, owner, support; a coach for own families).
    post("staff/athletes/{id}/restore") {
        call.staff(pool, *STAFF)
        val a = athletes.update(call.id(), mapOf("archived" to false, "archived_at" to null)) ?: notFound()
        call.reply(obj("athlete" to a.name()))
    }
    // «Написать родителю» (or to a group's families): into each family's chat with the office.
    post("messages") {
        val me = call.staff(pool, *STAFF)
        val b = call.body()
        val text = b.need("text")
        val kids = b.str("athlete_id")?.let { listOf(athletes.need(it)) } ?: b.str("group_id")?.let { pool.members(it) }
            ?: badRequest("Не выбран получатель")
        val parents = kids.flatMap { listOfNotNull(it.str("parent_id")) + it.strings("guardian_ids") }.distinct()
        parents.forEach { id ->
            pool.db.table("chat").add(obj("client_id" to id, "body" to text, "from_staff" to true, "author" to me.user.name()))
            pool.notify(id, "chat", "Сообщение бассейна", text, mapOf("type" to "chat"))
        }
        call.reply(obj("sent" to parents.size))
    }
    get("subscriptions/price") {
        call.staff(pool, *STAFF)
        val a = athletes.need(call.request.queryParameters["athlete_id"].orEmpty())
        val months = call.request.queryParameters["months"]?.toIntOrNull() ?: 1
        val from = LocalDate.parse(call.request.queryParameters["valid_from"] ?: LocalDate.now().toString())
        call.reply(obj("amount" to pool.priceOf(a) * months, "months" to months, "valid_from" to from.toString(),
            "valid_to" to from.plusMonths(months.toLong()).minusDays(1).toString()))
    }
    // POST subscriptions (the sale) is served by moneyRoutes, which shares the path with the payment mark.

    get("groups") {
        call.staff(pool, *STAFF, "coach")
        val year = call.request.queryParameters["year"]?.toIntOrNull()
        call.reply(obj("items" to groups.all().filter { year == null || it.number("year_from") == null || year in (it.number("year_from")!!..it.number("year_to")!!) }
            .map { pool.groupView(it) }))
    }
    post("groups") {
        call.staff(pool, *STAFF)
        val b = call.body()
        val coach = b.str("coach_id")?.let { pool.db.users[it] }
        val slots = (b["slots"] as? JsonArray).orEmpty().map { it.jsonObject }
        val g = groups.add(obj(
            "name" to b.need("name"), "discipline" to b.str("discipline"), "coach_id" to coach?.str("id"), "coach_name" to coach?.name(),
            "capacity" to (b.number("capacity") ?: 12), "lanes" to 1, "active" to true, "birth_years" to b["levels"],
            "slots" to slots.mapIndexed { i, s -> s + mapOf("id" to "sl-${now()}-$i") },
        ))
        val planted = (g["slots"] as? JsonArray).orEmpty().sumOf { pool.plant(g, it.jsonObject, b.number("horizon_weeks") ?: 12) }
        call.reply(obj("id" to g.str("id"), "sessions_created" to planted), HttpStatusCode.Created)
    }
    get("groups/{id}") {
        call.staff(pool, *STAFF)
        call.reply(pool.groupView(groups.need(call.id())))
    }
    // groups/{id}/members: coachRoutes serves it for the admin and the coach (with the parent's contact).
    get("groups/{id}/sessions") {
        call.staff(pool, *STAFF)
        call.reply(obj("sessions" to pool.db.table("sessions").find { it.str("group_id") == call.id() }))
    }
    patch("groups/{id}") {
        call.staff(pool, *STAFF)
        val g = groups.need(call.id())
        val b = call.body()
        val lanes = b.number("lanes")
        val changes = buildMap {
            lanes?.let { put("lanes", it) }
            b.str("title")?.let { put("name", it) }
            b.str("coach_id")?.let { id -> put("coach_id", id); put("coach_name", pool.db.users[id]?.name()) }
            b.number("capacity")?.let { put("capacity", it) }
            (b["group_days"] as? JsonArray)?.let { put("birth_years", it) }
        }
        groups.update(call.id(), changes)
        call.reply(obj("lanes" to (lanes ?: g.number("lanes")), "lanes_moved" to emptyList<Any>(), "shifted" to emptyList<Any>(), "lanes_shared" to emptyList<Any>()))
    }
    patch("groups/{id}/capacity") {
        call.staff(pool, *STAFF, "coach")
        val capacity = call.body().number("capacity") ?: badRequest("Не заполнено поле capacity")
        groups.need(call.id())
        groups.update(call.id(), mapOf("capacity" to capacity))
        val enrolled = pool.members(call.id()).size
        call.reply(obj("capacity" to capacity, "enrolled" to enrolled, "free" to (capacity - enrolled).coerceAtLeast(0), "over" to (enrolled - capacity).coerceAtLeast(0)))
    }
    post("groups/{id}/enroll") {
        val g = pool.groupOfCaller(call)
        val a = athletes.need(call.body().need("athlete_id"))
        athletes.regroup(a, listOf(obj("id" to g.str("id"), "name" to g.str("name"), "since" to LocalDate.now().toString())))
        call.ok()
    }
    delete("groups/{id}/members/{athlete}") {
        pool.groupOfCaller(call)
        val a = athletes.need(call.id("athlete"))
        athletes.regroup(a, (a["groups"] as? JsonArray).orEmpty().map { it.jsonObject }.filter { it.str("id") != call.id() })
        call.ok()
    }
    delete("groups/{id}/purge") {
        call.staff(pool, *STAFF)
        val members = pool.members(call.id())
        members.forEach { a -> athletes.update(a.str("id")!!, mapOf("groups" to emptyList<Any>())) }
        groups.remove(call.id()) ?: notFound()
        call.reply(obj("members" to members.size))
    }
    post("groups/{id}/slots") {
        call.staff(pool, *STAFF)
        val g = groups.need(call.id())
        val body = call.body()
        val lane = pool.freeLane(body, call.id())
        val slot = body + mapOf("id" to "sl-${now()}", "lane" to lane)
        groups.update(call.id(), mapOf("slots" to (g["slots"] as? JsonArray).orEmpty() + slot))
        call.reply(obj("sessions_created" to pool.plant(g, slot), "lane_changed" to (lane != body.number("lane")), "lane" to lane))
    }

    get("requests") {
        call.staff(pool, *STAFF)
        val status = call.request.queryParameters["status"] ?: "pending"
        val absences = pool.db.table("absence_reports").find { (if (it.str("status") == "open") "pending" else "approved") == status }
        call.reply(obj("items" to requests.find { (it.str("status") ?: "pending") == status }.map { pool.inboxRow(it) + mapOf("asks_first_month" to (it.str("kind") == "signup")) } +
            absences.map { pool.absenceRow(it) }))
    }
    post("requests/{id}/approve") {
        call.staff(pool, *STAFF)
        val body = call.body()
        val r = pool.decide(call, "approved", body.str("message") ?: body.str("note"))
        // An agreed receipt dispute leaves the month's receipt at the agreed amount.
        val period = (r["payload"] as? JsonObject)?.str("period")?.take(7)
        if (r.str("kind") == "receipt_dispute" && body["amount"] != null) pool.db.table("receipts").let { t ->
            val old = t.first { it.str("athlete_id") == r.str("athlete_id") && it.str("period") == period }
            if (old == null) t.add(obj("athlete_id" to r.str("athlete_id"), "period" to period, "amount" to body["amount"]))
            else t.update(old.id, mapOf("amount" to body["amount"]))
        }
        if (r.str("kind") == "coach") return@post call.reply(pool.approveCoach(r, body.str("family_user_id")))
        val groupId = r.str("group_id")
        val athleteId = r.str("athlete_id")
        // An agreed removal takes the child off the family's and the office's lists.
        if (r.str("kind") == "remove_child" && athleteId != null) {
            athletes.archive(athleteId)
        }
        if (groupId != null && athleteId != null && groups[groupId] != null) {
            athletes[athleteId]?.let { athletes.regroup(it, listOf(obj("id" to groupId, "name" to groups[groupId]!!.str("name"), "since" to LocalDate.now().toString()))) }
        }
        val firstMonth = (body["first_month"] as? JsonObject)?.let { fm -> athleteId?.let { athletes[it] }?.let { pool.issueFirstMonth(it, fm) } }
        call.reply(obj("ok" to true, "first_month" to firstMonth))
    }
    post("requests/{id}/reject") { call.staff(pool, *STAFF); pool.decide(call, "rejected", call.body().let { it.str("message") ?: it.str("note") }); call.ok() }
    post("requests/{id}/return") { call.staff(pool, *STAFF); pool.decide(call, "returned", call.body().str("note")); call.ok() }
    post("requests/{id}/close") { call.staff(pool, *STAFF); pool.decide(call, "closed", null); call.ok() }
    // The answer to a coach's absence report: the report is decided and the coach told (unless it is just closed).
    post("absence-reports/{id}/resolve") {
        val me = call.staff(pool, *STAFF)
        val b = call.body()
        val reports = pool.db.table("absence_reports")
        val report = reports.need(call.id())
        val outcome = b.need("outcome")
        val title = ABSENCE_OUTCOMES[outcome] ?: badRequest("Неизвестный ответ")
        reports.update(report.id, mapOf("status" to "approved", "outcome" to outcome, "outcome_title" to title, "answer" to b.str("note"),
            "answered" to (outcome != "closed"), "reviewed_at" to now(), "reviewed_by_name" to me.user.name()))
        if (outcome != "closed") report.str("coach_id")?.let {
            pool.notify(it, "absence_answer", "${report.str("child_name").orEmpty()}: $title", b.str("note").orEmpty(), mapOf("type" to "absence_answer"))
        }
        call.reply(obj("ok" to true, "outcome_title" to title))
    }

    // One family of several accounts: «за второго» counts the children of all of them.
    post("staff/users/{id}/family") {
        call.staff(pool, *STAFF)
        val user = pool.db.users.need(call.id())
        val other = pool.db.users.need(call.body().need("with_user_id"))
        if (other.id == user.id) badRequest("Это та же учётная запись")
        val family = user.str("family_id") ?: other.str("family_id") ?: "f-${java.util.UUID.randomUUID()}"
        (pool.familyOf(user.id) + pool.familyOf(other.id)).forEach { pool.db.users.update(it!!, mapOf("family_id" to family)) }
        call.ok()
    }
    delete("staff/users/{id}/family") {
        call.staff(pool, *STAFF)
        val user = pool.db.users.need(call.id())
        val rest = pool.familyOf(user.id) - user.id
        pool.db.users.update(user.id, mapOf("family_id" to null))
        rest.singleOrNull()?.let { pool.db.users.update(it, mapOf("family_id" to null)) }
        call.ok()
    }

    get("certificates/pending") {
        call.staff(pool, *STAFF)
        call.reply(obj("items" to certificates.find { (it.str("status") ?: "pending") == "pending" }))
    }
    get("certificates/archive") {
        call.staff(pool, *STAFF)
        val q = call.request.queryParameters["q"]?.lowercase()
        call.reply(obj("items" to certificates.find {
            (it.str("status") ?: "pending") != "pending" && (q == null || it.str("athlete_name").orEmpty().lowercase().contains(q))
        }.map { pool.sickMark(it) }))
    }
    post("certificates/{id}/review") {
        call.staff(pool, *STAFF)
        val b = call.body()
        certificates.need(call.id())
        val c = certificates.update(call.id(), mapOf("status" to b.need("status"), "review_note" to b.str("note"), "reviewed_at" to now()))!!
        call.reply(pool.recount(c, b) ?: obj("ok" to true))
    }
    delete("certificates/{id}") {
        call.staff(pool, *STAFF)
        certificates.remove(call.id()) ?: notFound()
        call.ok()
    }
    delete("certificates/history") {
        call.staff(pool, *STAFF)
        call.reply(obj("removed" to certificates.removeIf { (it.str("status") ?: "pending") != "pending" }))
    }
    // «Снять допуск»: the child's certificates in force are revoked until a new one is accepted.
    post("certificates/clearance/{id}/revoke") {
        call.staff(pool, *STAFF)
        athletes.need(call.id())
        val valid = certificates.find { it.str("athlete_id") == call.id() && it.admits() }
        valid.forEach { certificates.update(it.id, mapOf("status" to "revoked", "reviewed_at" to now())) }
        call.reply(obj("revoked" to valid.size, "kind" to (valid.firstOrNull { it.str("kind") == "clearance" } ?: valid.firstOrNull())?.str("kind")))
    }
    post("certificates/paper") {
        call.staff(pool, *STAFF)
        val b = call.body()
        val a = athletes.need(b.need("athlete_id"))
        certificates.add(obj("athlete_id" to a.str("id"), "athlete_name" to a.name(), "kind" to b.str("kind"), "status" to "approved", "paper" to true))
        call.ok()
    }
}

private fun JsonArray?.orEmpty(): List<kotlinx.serialization.json.JsonElement> = this ?: emptyList()
