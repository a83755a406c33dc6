// Stand-in for the pool's API server: the admin's restorations after sick leave and the coach's
// «Добавить ребёнка» requests (with the family hint and the start plan of a group).
package ru.pelvovan.server

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/** A child's or a user's name, surname first. */
fun JsonObject.kid(): String =
    listOf(str("last_name"), str("first_name")).filterNot { it.isNullOrBlank() }.joinToString(" ")

/** Counters of restoration rows, by status; `free_until` is the soonest deadline still waiting. */
private fun counts(rows: List<JsonObject>, extra: Map<String, Any?> = emptyMap()): JsonObject {
    fun n(status: String) = rows.count { it.str("status") == status }
    return obj(
        "issued" to rows.size, "worked_off" to n("worked_off"), "booked" to n("booked"), "free" to n("free"),
        "free_until" to rows.filter { it.str("status") == "free" }.mapNotNull { it.str("free_until") }.minOrNull(),
        "burned" to n("burned"), "to_recalc" to n("to_recalc"), "declined" to n("declined"), "withdrawn" to n("withdrawn"),
        "kids" to rows.mapNotNull { it.str("athlete_id") }.distinct().size,
    ) + extra
}

/** First and last day of [period] ("year" from September 1st, "month", "prev_month") and its label. */
private fun period(period: String?, today: LocalDate = LocalDate.now()): Triple<LocalDate, LocalDate, String> =
    when (period) {
        "month" -> today.withDayOfMonth(1).let { Triple(it, it.plusMonths(1).minusDays(1), "") }
        "prev_month" -> today.withDayOfMonth(1).minusMonths(1).let { Triple(it, it.plusMonths(1).minusDays(1), "") }
        else -> {
            val start = LocalDate.of(if (today.monthValue >= 9) today.year else today.year - 1, 9, 1)
            Triple(start, start.plusYears(1).minusDays(1), "${start.year}/${(start.year + 1) % 100}")
        }
    }

fun Route.sickRoutes(pool: Pool) {
    val requests = pool.db.table("requests")
    val groups = pool.db.table("groups")

    get("certificates/sick-decisions") {
        call.staff(pool, "admin", "owner")
        val (from, to, label) = period(call.request.queryParameters["period"])
        val inPeriod = pool.db.table("sick_restorations").find { it.str("missed_on").orEmpty() in from.toString()..to.toString() }
        val groupId = call.request.queryParameters["group_id"]?.takeIf { id -> inPeriod.any { it.str("group_id") == id } }
        val rows = inPeriod.filter { groupId == null || it.str("group_id") == groupId }
        val sick = pool.db.table("certificates").find { it.str("kind") == "sick_leave" && (it.str("status") ?: "pending") == "pending" }
        call.reply(obj(
            "period" to obj("from" to from.toString(), "label" to label),
            "group_id" to groupId,
            "queue" to obj("certificates" to sick.size),
            "restorations" to obj(
                "total" to counts(rows),
                "items" to rows.groupBy { it.str("athlete_id") }.map { (id, kid) ->
                    val athlete = id?.let { pool.db.table("athletes")[it] }
                    counts(kid, mapOf("athlete_id" to id, "athlete_name" to (athlete?.kid() ?: kid[0].str("athlete_name")),
                        "archived" to (athlete == null), "source" to "sick_leave",
                        "sick_groups" to kid.mapNotNull { it.str("group_name") }.distinct()))
                },
                "by_group" to rows.groupBy { it.str("group_id") }.map { (id, g) ->
                    counts(g, mapOf("group_id" to id, "group_name" to g[0].str("group_name")))
                },
                "by_month" to rows.groupBy { it.str("missed_on")!!.take(7) }.toSortedMap().map { (m, r) -> counts(r, mapOf("month" to m)) },
            ),
            "groups" to inPeriod.mapNotNull { it.str("group_id") }.distinct().map { id ->
                obj("id" to id, "name" to (groups[id]?.str("name") ?: id), "active" to (groups[id] != null))
            },
        ))
    }

    // ── «Добавить ребёнка»: заявки тренера администратору ──

    fun JsonObject.item(): JsonObject = this + mapOf(
        "who" to kid(),
        "requested_group_name" to str("group_name"),
        "reviewed_at" to str("decided_at"),
        "can_fix" to (str("status") == "returned"),
    )

    suspend fun io.ktor.server.application.ApplicationCall.signup(old: JsonObject?) {
        val coach = staff(pool, "coach")
        val b = body()
        val group = groups[b.need("group_id")]?.takeIf { it.str("coach_id") == coach.id } ?: badRequest("Это не ваша группа")
        val fields = b.without("id", "status", "note") + mapOf(
            "kind" to "coach", "by_coach" to true, "coach_id" to coach.id, "status" to "pending",
            "group_name" to group.str("name"), "athlete_name" to b.kid(),
        )
        val row = if (old == null) requests.add(fields) else requests.update(old.str("id")!!, fields)!!
        reply(obj("ok" to true, "id" to row.str("id"), "group_name" to group.str("name"),
            "added_by" to coach.user.kid(), "family" to pool.family(b.str("phone"))))
    }

    get("requests/coach") {
        val coach = call.staff(pool, "coach")
        val mine = requests.find { it.str("kind") == "coach" && it.str("coach_id") == coach.id }.reversed()
        call.reply(obj(
            "items" to mine.map { it.item() },
            "counts" to obj("pending" to mine.count { it.str("status") == "pending" }, "returned" to mine.count { it.str("status") == "returned" }),
        ))
    }
    post("requests/coach") { call.signup(null) }
    post("requests/coach/{id}") {
        val old = requests[call.id()]?.takeIf { it.str("kind") == "coach" } ?: notFound()
        if (old.str("status") != "returned") badRequest("Заявку уже решили")
        call.signup(old)
    }
    get("requests/family-hint") {
        call.staff(pool, "coach")
        call.reply(pool.family(call.request.queryParameters["phone"]))
    }
    get("requests/start-plan") {
        call.caller(pool)
        val group = groups[call.request.queryParameters["group_id"] ?: badRequest("Нет группы")] ?: notFound()
        val min = LocalDate.now().toString()
        val start = call.request.queryParameters["start"]
        call.reply(obj(
            "range" to obj("min" to min, "max" to LocalDate.now().plusMonths(3).toString()),
            "plan" to start?.let { obj("start" to it, "start_label" to group.str("name")) },
        ))
    }
}

/** The family behind a parent's phone: kind "parent" with a line for the coach, or "none". */
private fun Pool.family(phone: String?): JsonObject {
    val parent = phone?.let { p -> db.users.first { digits(it.str("phone")) == digits(p) } } ?: return obj("kind" to "none")
    val kids = db.table("athletes").find { it.str("parent_id") == parent.str("id") }.map { it.str("first_name") }
    return obj("kind" to "parent", "text" to "Родитель уже в бассейне: ${parent.str("first_name")}" +
        (if (kids.isEmpty()) "" else ", дети: ${kids.joinToString(", ")}"))
}
