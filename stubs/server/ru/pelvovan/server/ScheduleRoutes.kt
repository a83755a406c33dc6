// Stand-in for the pool's API server: the pool schedule (the groups' weekly slots by lane), its PDF,
// moving and removing a slot, the sessions a slot plants four weeks ahead, and the week of sessions
// by lanes.
package ru.pelvovan.server

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

private val poolZone = ZoneId.of("Asia/Novosibirsk")

private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

private fun JsonObject.slots(): List<JsonObject> = (this["slots"] as? JsonArray).orEmpty().map { it.jsonObject }

/** "HH:mm" of a stored time: the seed keeps "17:00", moved sessions keep an ISO instant. */
private fun hhmm(time: String): String =
    if ('T' in time) Instant.parse(time).atZone(poolZone).toLocalTime().toString().take(5) else time.take(5)

/** "15.12 в 17:00": where a moved session stood (its ISO instant), on the pool's clock. */
private fun movedLabel(moved: String): String =
    Instant.parse(moved).atZone(poolZone).let { "%02d.%02d в %s".format(it.dayOfMonth, it.monthValue, hhmm(moved)) }

private fun plus(time: String, minutes: Int): String = LocalTime.parse(hhmm(time)).plusMinutes(minutes.toLong()).toString()

private fun Pool.lanes(): Int = db.table("site")["pool_info"]?.int("lanes") ?: 4

private fun Pool.coach(g: JsonObject): JsonObject? = g.str("coach_id")?.let { db.users[it] }

/**
 * The lane a new slot gets: the asked one when it is free at that weekday and time, or shared on
 * purpose; otherwise the nearest free lane. Null stays null (the board places it).
 */
internal fun Pool.freeLane(body: JsonObject, groupId: String): Int? {
    val lane = body.int("lane") ?: return null
    if (body.bool("share")) return lane
    val taken = db.table("groups").find { it.str("id") != groupId && it.bool("active") }.flatMap { g ->
        g.slots().filter { it.int("weekday") == body.int("weekday") && it.str("time") == body.str("time") && it.int("lane") != null }
            .flatMap { s -> s.int("lane")!! until s.int("lane")!! + (g.int("lanes") ?: 1) }
    }.toSet()
    return (1..lanes()).filter { it !in taken }.minByOrNull { kotlin.math.abs(it - lane) } ?: lane
}

/** Sessions of [slot] for the next [weeks] weeks; returns how many were added. */
internal fun Pool.plant(g: JsonObject, slot: JsonObject, weeks: Int = 4): Int {
    val today = LocalDate.now(poolZone)
    val dates = (0L until weeks * 7L).map { today.plusDays(it) }.filter { it.dayOfWeek.value == slot.int("weekday") }
    val start = slot.str("time")!!
    dates.forEach { d ->
        db.table("sessions").add(obj("date" to d.toString(), "starts_at" to start, "ends_at" to plus(start, slot.int("duration_min") ?: 45),
            "lane" to slot.int("lane"), "capacity" to g.int("capacity"), "status" to "planned", "group_id" to g.str("id"),
            "group_name" to g.str("name"), "coach_name" to g.str("coach_name"), "slot_id" to slot.str("id"), "booked" to 0))
    }
    return dates.size
}

/** Future sessions planted by slot [slotId] leave the calendar. */
private fun Pool.unplant(slotId: String) =
    db.table("sessions").removeIf { it.str("slot_id") == slotId && it.str("date")!! >= LocalDate.now(poolZone).toString() }

private fun Pool.slotOwner(slotId: String): JsonObject =
    db.table("groups").first { g -> g.slots().any { it.str("id") == slotId } } ?: notFound("Тренировки нет")

/**
 * This is only a head count of athletes whose groups include the group. The stub sends nothing to
 * them, so each "notified" below is this count.
 */
private fun Pool.notified(groupId: String) = db.table("athletes").find { it.groupIds().contains(groupId) }.size

fun Route.scheduleRoutes(pool: Pool) {
    val staff = arrayOf("admin", "owner")
    val groups = pool.db.table("groups")

    // Сетка чаши: каждая тренировка недели каждой активной группы — день, время, дорожка, тренер.
    fun board() = groups.find { it.bool("active") }.flatMap { g ->
        val coach = pool.coach(g)
        g.slots().map { s ->
            val start = s.str("time") ?: s.str("start_time")!!
            obj("weekday" to s.int("weekday"), "kind" to (s.str("kind") ?: "standard"), "group_id" to g.str("id"),
                "group_name" to g.str("name"), "slot_id" to s.str("id"), "coach_id" to coach?.str("id"),
                "coach_name" to g.str("coach_name"), "coach_last_name" to coach?.str("last_name"),
                "coach_mark" to coach?.str("last_name")?.take(2), "lane" to s.int("lane"), "span" to (g.int("lanes") ?: 1),
                "start_time" to start, "end_time" to plus(start, s.int("duration_min") ?: 45))
        }
    }
    get("dashboard/pool-schedule") {
        call.staff(pool, *staff)
        call.reply(obj("items" to board(), "lanes" to pool.lanes()))
    }
    get("dashboard/pool-schedule.pdf") {
        call.staff(pool, *staff)
        val lines = board().sortedWith(compareBy({ it.int("weekday") }, { it.str("start_time") })).map {
            "% ${it.int("weekday")} ${it.str("start_time")} lane ${it.int("lane") ?: "-"}: ${it.str("group_name")} (${it.str("coach_name").orEmpty()})"
        }
        // The PDF is just the header, one comment line per slot (weekday number, start, lane or
        // "-", group and coach) and %%EOF. It has no page objects, so the schedule is in the bytes
        // but not drawn.
        call.respondBytes(("%PDF-1.4\n% pool schedule\n" + lines.joinToString("") { "$it\n" } + "%%EOF\n").toByteArray(), ContentType.Application.Pdf)
    }
    patch("groups/slots/{id}") {
        call.staff(pool, *staff)
        val g = pool.slotOwner(call.id())
        val b = call.body()
        val moved = g.slots().first { it.str("id") == call.id() } +
            listOf("weekday", "time", "lane", "duration_min", "kind").filter { b[it] != null && !b[it].isNullish() }.associateWith { b[it]!! }
        groups.update(g.str("id")!!, mapOf("slots" to g.slots().map { if (it.str("id") == call.id()) moved else it }))
        pool.unplant(call.id())
        call.reply(obj("sessions_created" to pool.plant(g, moved), "notified" to pool.notified(g.str("id")!!)))
    }
    delete("groups/slots/{id}") {
        call.staff(pool, *staff)
        val g = pool.slotOwner(call.id())
        groups.update(g.str("id")!!, mapOf("slots" to g.slots().filter { it.str("id") != call.id() }))
        pool.unplant(call.id())
        call.reply(obj("notified" to pool.notified(g.str("id")!!)))
    }

    // Неделя по дорожкам: тренировки с понедельника по воскресенье недели, где лежит from.
    get("dashboard/pool-schedule/week") {
        call.staff(pool, *staff)
        val today = LocalDate.now(poolZone)
        val monday = (call.request.queryParameters["from"]?.let(LocalDate::parse) ?: today)
            .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val days = (0L..6L).map { monday.plusDays(it) }
        val sessions = pool.db.table("sessions").all()
        // A session as a cell of the grid.
        val item = { s: JsonObject ->
            val g = groups[s.str("group_id")!!]
            val coach = g?.let(pool::coach)
            val date = s.str("date")!!.take(10)
            obj("session_id" to s.str("id"), "slot_id" to s.str("slot_id"), "date" to date, "weekday" to LocalDate.parse(date).dayOfWeek.value,
                "start_time" to hhmm(s.str("starts_at")!!), "end_time" to s.str("ends_at")?.let(::hhmm), "kind" to "standard",
                "lane" to s.int("lane"), "span" to (g?.int("lanes") ?: 1), "status" to s.str("status"), "cancel_reason" to s.str("cancel_reason"),
                "capacity" to s.int("capacity"), "booked" to s.int("booked"), "group_id" to s.str("group_id"), "group_name" to s.str("group_name"),
                "coach_id" to coach?.str("id"), "coach_name" to s.str("coach_name"), "coach_last_name" to coach?.str("last_name"),
                "coach_mark" to coach?.str("last_name")?.take(2), "moved_from" to s.str("moved_from"),
                "moved_from_label" to s.str("moved_from")?.let(::movedLabel), "move_reason" to s.str("move_reason"))
        }
        val items = sessions.filter { LocalDate.parse(it.str("date")!!.take(10)) in days }.map(item)
        // Sessions moved away from a day of this week: the cell where they stood, and where they went.
        val movedAway = sessions.mapNotNull { s -> s.str("moved_from")?.let { s to Instant.parse(it).atZone(poolZone) } }
            .filter { (_, was) -> was.toLocalDate() in days }.map { (s, was) ->
                val to = instantOf(s.str("date")!!, s.str("starts_at"))
                val minutes = s.str("ends_at")?.let { ChronoUnit.MINUTES.between(LocalTime.parse(hhmm(s.str("starts_at")!!)), LocalTime.parse(hhmm(it))) } ?: 45L
                item(s) + mapOf("date" to was.toLocalDate().toString(), "weekday" to was.dayOfWeek.value,
                    "start_time" to hhmm(s.str("moved_from")!!), "end_time" to was.toLocalTime().plusMinutes(minutes).toString(),
                    "moved_to" to to, "moved_to_date" to s.str("date")!!.take(10), "moved_to_label" to movedLabel(to))
            }
        call.reply(obj("from" to days.first().toString(), "to" to days.last().toString(), "today" to today.toString(),
            "horizon_to" to sessions.mapNotNull { it.str("date")?.take(10) }.maxOrNull(), "lanes" to pool.lanes(),
            "days" to days.map { obj("date" to it.toString(), "weekday" to it.dayOfWeek.value) }, "items" to items, "moved_away" to movedAway))
    }
}
