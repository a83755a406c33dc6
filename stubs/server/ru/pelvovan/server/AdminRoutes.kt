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

/** The athlete card: the child, the groups, the parent and the family. */
private fun Pool.card(a: JsonObject): JsonObject {
    val parent = a.str("parent_id")?.let { db.users[it] }
    val family = db.table("athletes").find { it.str("parent_id") == a.str("parent_id") && it.str("id") != a.str("id") }
    return obj(
        "athlete" to obj(
            "id" to a.str("id"), "name" to a.name(), "birth_year" to a.number("birth_year"),
            "contact_phone" to parent?.str("phone"), "contact_name" to parent?.name(),
            "photo_consent" to a["photo_consent"], "archived_at" to a["archived_at"], "manual" to a.bool("manual"),
        ),
        "groups" to a.groupIds().mapNotNull { db.table("groups")[it] }.map {
            obj("id" to it.str("id"), "name" to it.str("name"), "coach_name" to it.str("coach_name"))
        },
        "parent" to parent?.let { obj("id" to it.str("id"), "name" to it.name(), "phone" to it.str("phone")) },
        "family" to family.map { obj("id" to it.str("id"), "name" to it.name()) },
    )
}

/** A parent row of the client search, with the children. */
private fun Pool.clientRow(u: JsonObject) = obj(
    "id" to u.str("id"), "last_name" to u.str("last_name"), "first_name" to u.str("first_name"), "phone" to u.str("phone"),
    "athletes" to db.table("athletes").find { it.str("parent_id") == u.str("id") && it.str("archived_at") == null }
        .map { obj("id" to it.str("id"), "name" to it.name()) },
)

/** Decides a request: stores the status, who decided and the note. */
private fun Pool.decide(call: ApplicationCall, status: String, note: String?): JsonObject {
    val id = call.id()
    db.table("requests").need(id)
    return db.table("requests").update(id, mapOf("status" to status, "note" to note, "decided_at" to now()))!!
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
            "unpaid" to athletes.find { it.str("archived_at") == null && !it.bool("paid") }.size,
        ))
    }
    get("dashboard/missing") {
        call.staff(pool, *STAFF)
        val certified = certificates.find { it.str("status") == "approved" }.mapNotNull { it.str("athlete_id") }.toSet()
        call.reply(obj("items" to athletes.find { it.str("archived_at") == null }.map { a ->
            obj(
                "id" to a.str("id"), "name" to a.name(), "birth_year" to a.number("birth_year"),
                "no_cert" to (a.str("id") !in certified), "no_docs" to !a.bool("docs"), "unpaid" to !a.bool("paid"),
                "parent_phone" to a.str("parent_id")?.let { pool.db.users[it]?.str("phone") },
                "reminded_cert" to a.str("reminded_cert"),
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
        call.reply(same.map { obj("athlete_id" to it.str("id"), "name" to it.name(), "birth_year" to it.number("birth_year")) })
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
        athletes.update(call.id(), mapOf("archived_at" to now(), "groups" to emptyList<Any>()))
        call.ok()
    }
    delete("staff/athletes/{id}/history") {
        call.staff(pool, *STAFF)
        athletes.need(call.id())
        val subs = pool.db.table("subscriptions").removeIf { it.str("athlete_id") == call.id() }
        val certs = certificates.removeIf { it.str("athlete_id") == call.id() }
        call.reply(obj("visits" to 0, "subscriptions" to subs, "certificates" to certs))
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
        val a = athletes.update(call.id(), mapOf("archived_at" to null)) ?: notFound()
        call.reply(obj("athlete" to a.name()))
    }
    post("messages") {
        call.staff(pool, *STAFF)
        val b = call.body()
        pool.db.table("staff_messages").add(b)
        call.reply(obj("sent" to 1))
    }
    get("subscriptions/price") {
        call.staff(pool, *STAFF)
        val months = call.request.queryParameters["months"]?.toIntOrNull() ?: 1
        val from = LocalDate.parse(call.request.queryParameters["valid_from"] ?: LocalDate.now().toString())
        call.reply(obj("amount" to 4500 * months, "valid_to" to from.plusMonths(months.toLong()).minusDays(1).toString()))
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
            "capacity" to (b.number("capacity") ?: 12), "lanes" to 1, "active" to true,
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
        call.staff(pool, *STAFF)
        val g = groups.need(call.id())
        val a = athletes.need(call.body().need("athlete_id"))
        athletes.update(a.str("id")!!, mapOf("groups" to listOf(obj("id" to g.str("id"), "name" to g.str("name")))))
        call.ok()
    }
    delete("groups/{id}/members/{athlete}") {
        call.staff(pool, *STAFF)
        val a = athletes.need(call.id("athlete"))
        athletes.update(a.str("id")!!, mapOf("groups" to (a["groups"] as? JsonArray).orEmpty().filter { it.jsonObject.str("id") != call.id() }))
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
        call.reply(obj("items" to requests.find { (it.str("status") ?: "pending") == status }))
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
        val groupId = r.str("group_id")
        val athleteId = r.str("athlete_id")
        if (groupId != null && athleteId != null && groups[groupId] != null) {
            athletes.update(athleteId, mapOf("groups" to listOf(obj("id" to groupId, "name" to groups[groupId]!!.str("name")))))
        }
        call.ok()
    }
    post("requests/{id}/reject") { call.staff(pool, *STAFF); pool.decide(call, "rejected", call.body().let { it.str("message") ?: it.str("note") }); call.ok() }
    post("requests/{id}/return") { call.staff(pool, *STAFF); pool.decide(call, "returned", call.body().str("note")); call.ok() }
    post("requests/{id}/close") { call.staff(pool, *STAFF); pool.decide(call, "closed", null); call.ok() }

    get("certificates/pending") {
        call.staff(pool, *STAFF)
        call.reply(obj("items" to certificates.find { (it.str("status") ?: "pending") == "pending" }))
    }
    get("certificates/archive") {
        call.staff(pool, *STAFF)
        val q = call.request.queryParameters["q"]?.lowercase()
        call.reply(obj("items" to certificates.find {
            (it.str("status") ?: "pending") != "pending" && (q == null || it.str("athlete_name").orEmpty().lowercase().contains(q))
        }))
    }
    post("certificates/{id}/review") {
        call.staff(pool, *STAFF)
        val b = call.body()
        certificates.need(call.id())
        certificates.update(call.id(), mapOf("status" to b.need("status"), "review_note" to b.str("note"), "reviewed_at" to now()))
        call.reply(obj("ok" to true))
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
    post("certificates/paper") {
        call.staff(pool, *STAFF)
        val b = call.body()
        val a = athletes.need(b.need("athlete_id"))
        certificates.add(obj("athlete_id" to a.str("id"), "athlete_name" to a.name(), "kind" to b.str("kind"), "status" to "approved", "paper" to true))
        call.ok()
    }
}

private fun JsonArray?.orEmpty(): List<kotlinx.serialization.json.JsonElement> = this ?: emptyList()
