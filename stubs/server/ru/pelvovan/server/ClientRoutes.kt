// Stand-in for the pool's API server: the rest of what a client (parent) calls — document files,
// the sick-leave estimate and recalculation offers, make-up slots, the visit plan, the hall of fame
// and second-parent access requests.
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

fun Route.clientMoreRoutes(pool: Pool) {
    val db = pool.db
    fun sessionsOf(athleteGroups: List<String>) = db.table("sessions").find { it.str("group_id") in athleteGroups }

    // A document built from the saved anketa; without one there is nothing to build.
    get("documents/athlete/{id}/{kind}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val data = db.table("documents")[athlete.id]?.get("data") as? JsonObject
            ?: badRequest("Сначала заполните и сохраните анкету")
        val text = "%PDF-1.4\n% ${call.parameters["kind"]}: ${data.str("customer_fio").orEmpty()} / ${data.str("child_fio").orEmpty()}\n%%EOF\n"
        call.respondBytes(text.toByteArray(), ContentType.Application.Pdf)
    }

    // Sick days: trainings of the child's groups in [from, to]; past ones are recalculated,
    // coming ones only counted. No end date means "still ill", counted up to today.
    get("certificates/estimate/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val q = call.request.queryParameters
        val from = LocalDate.parse(q["from"]?.takeIf { it.isNotBlank() } ?: badRequest("Нет даты начала"))
        val to = q["to"]?.takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: LocalDate.now()
        if (to < from) badRequest("Конец болезни раньше начала")
        val today = LocalDate.now()
        val days = sessionsOf(athlete.groupIds()).map { LocalDate.parse(it.str("date")!!) }.filter { it in from..to }
        call.reply(obj(
            "lessons" to days.count { it <= today },
            "future" to days.count { it > today },
            "nothing_reason" to if (days.isEmpty()) "В эти дни у группы не было тренировок" else null,
        ))
    }
    get("certificates/recalc/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        call.reply(obj("items" to db.table("recalc_offers").find { it.str("athlete_id") == athlete.id }))
    }

    // Make-up: coming sessions of other groups with a free place, as whole session rows.
    get("visits/makeup/{id}/slots") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val own = athlete.groupIds()
        val today = LocalDate.now().toString()
        call.reply(obj("items" to db.table("sessions").find {
            it.str("group_id") !in own && it.str("date")!! >= today &&
                ((it["capacity"]?.toString()?.toIntOrNull() ?: 0) > (it["booked"]?.toString()?.toIntOrNull() ?: 0))
        }))
    }

    // Groups with their weekly slots and free places (the app's Group shape).
    fun slotsOf(group: JsonObject) = (group["slots"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
        .map { obj("id" to it.str("id"), "weekday" to it["weekday"], "start_time" to (it.str("start_time") ?: it.str("time"))) }
    get("groups") {
        val me = call.caller(pool)
        val onlyFree = call.request.queryParameters["free"] == "1"
        // mine=1: only the caller's own groups (a coach's «Мои группы»).
        val mine = call.request.queryParameters["mine"] == "1"
        call.reply(obj("items" to db.table("groups").find { it.bool("active") && (!mine || it.str("coach_id") == me.id) }.map { g ->
            val enrolled = db.table("athletes").find { !it.bool("archived") && g.id in it.groupIds() }.size
            val capacity = g["capacity"]?.toString()?.toIntOrNull() ?: 0
            g.without("slots") + mapOf("slots" to slotsOf(g), "enrolled" to enrolled, "free" to maxOf(0, capacity - enrolled))
        }.filter { !onlyFree || (it["free"]?.toString()?.toIntOrNull() ?: 0) > 0 }))
    }

    // The visit plan: which weekly slots of its groups the child comes to.
    val plans = db.table("plans")
    get("visits/plan/{id}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        val planned = plans.find { it.str("athlete_id") == athlete.id }.mapNotNull { it.str("slot_id") }.toSet()
        val slots = athlete.groupIds().mapNotNull { db.table("groups")[it] }.flatMap(::slotsOf)
        call.reply(obj("items" to slots.filter { it.str("id") in planned }))
    }
    post("visits/plan") {
        val me = call.caller(pool)
        val body = call.body()
        val athlete = pool.athleteFor(me, body.need("athlete_id"))
        val slot = body.need("slot_id")
        plans.removeIf { it.str("athlete_id") == athlete.id && it.str("slot_id") == slot }
        call.reply(plans.add(obj("athlete_id" to athlete.id, "slot_id" to slot)))
    }
    delete("visits/plan/{id}/{slot}") {
        val athlete = pool.athleteFor(call.caller(pool), call.parameters["id"])
        plans.removeIf { it.str("athlete_id") == athlete.id && it.str("slot_id") == call.parameters["slot"] }
        call.ok()
    }

    // The hall of fame: the titles the office awarded.
    get("hall") {
        call.caller(pool)
        call.reply(obj("titles" to db.table("titles").all()))
    }

    // A parent whose child is already enrolled by someone else asks that main parent for access.
    val asks = db.table("guardian_requests")
    fun expires() = Instant.now().plus(14, ChronoUnit.DAYS).toString()
    post("me/guardian-requests") {
        val me = call.caller(pool)
        val body = call.body()
        val athlete = db.table("athletes").first {
            !it.bool("archived") && (it.id == body.str("athlete_id") ||
                (it.str("first_name") == body.str("first_name") && it.str("birth_date") == body.str("birth_date")))
        } ?: notFound("Ребёнок не найден")
        if (athlete.isFamilyOf(me.id)) badRequest("Вы уже видите этого ребёнка", "same_person")
        asks.removeIf { it.str("athlete_id") == athlete.id && it.str("user_id") == me.id }
        val row = asks.add(obj("athlete_id" to athlete.id, "user_id" to me.id, "status" to "pending",
            "name" to listOfNotNull(me.user.str("first_name"), me.user.str("last_name")).joinToString(" "),
            "phone" to me.user.str("phone"), "expires_at" to expires()))
        pool.notify(athlete.str("parent_id")!!, "guardian_request", "Просят доступ к ребёнку", "${row.str("name")} — ${athlete.str("first_name")}")
        call.reply(obj("ok" to true, "id" to row.id, "expires_at" to row["expires_at"]))
    }
    fun mine(me: Caller, id: String?) = asks[id.orEmpty()]?.takeIf { it.str("user_id") == me.id } ?: notFound("Запрос не найден")
    fun toMe(me: Caller, id: String?) = asks[id.orEmpty()]?.takeIf {
        db.table("athletes")[it.str("athlete_id").orEmpty()]?.str("parent_id") == me.id && it.str("status") == "pending"
    } ?: notFound("Запрос не найден")
    delete("me/guardian-requests/{id}") {
        asks.remove(mine(call.caller(pool), call.parameters["id"]).id)
        call.ok()
    }
    post("me/guardian-requests/{id}/renew") {
        val row = mine(call.caller(pool), call.parameters["id"])
        asks.update(row.id, mapOf("status" to "pending", "expires_at" to expires()))
        call.reply(obj("ok" to true, "id" to row.id, "expires_at" to asks[row.id]!!["expires_at"]))
    }
    post("me/guardian-requests/{id}/approve") {
        val row = toMe(call.caller(pool), call.parameters["id"])
        val athlete = db.table("athletes")[row.str("athlete_id")!!]!!
        db.table("athletes").update(athlete.id, mapOf("guardian_ids" to (athlete.strings("guardian_ids") + row.str("user_id")!!).distinct()))
        asks.update(row.id, mapOf("status" to "approved"))
        pool.notify(row.str("user_id")!!, "guardian_approved", "Доступ дан", athlete.str("first_name").orEmpty())
        call.reply(obj("ok" to true, "athlete_id" to athlete.id))
    }
    post("me/guardian-requests/{id}/decline") {
        val row = toMe(call.caller(pool), call.parameters["id"])
        asks.update(row.id, mapOf("status" to "declined"))
        call.ok()
    }
}
