// Stand-in for the pool's API server: the sauna (calendar, requests, decisions, admin bookings).
package ru.pelvovan.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

private val SAUNA = arrayOf("admin", "owner")

private val EVERY = mapOf("day" to "каждый день", "week" to "каждую неделю", "2weeks" to "через неделю", "month" to "каждый месяц")

private fun JsonObject.int(key: String): Int = (this[key] as? JsonPrimitive)?.intOrNull ?: 0

private fun JsonObject.minutes(): IntRange {
    val (h, m) = str("time_from").orEmpty().split(":").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
    val from = h * 60 + m
    return from until from + int("hours") * 60
}

/** Days of a booking: the start day, or the series by its repeat rule up to «until». */
private fun daysOf(day: LocalDate, repeat: JsonObject?): List<LocalDate> {
    val every = repeat?.str("every") ?: return listOf(day)
    val until = LocalDate.parse(repeat.str("until"))
    val weekdays = repeat.strings("weekdays").map(String::toInt).ifEmpty { listOf(day.dayOfWeek.value) }
    val monday = day.minusDays(day.dayOfWeek.value - 1L)
    return generateSequence(day) { it.plusDays(1) }.takeWhile { !it.isAfter(until) }.filter { d ->
        when (every) {
            "day" -> true
            "month" -> d.dayOfMonth == day.dayOfMonth
            else -> d.dayOfWeek.value in weekdays && (every != "2weeks" || (d.toEpochDay() - monday.toEpochDay()) / 7 % 2 == 0L)
        }
    }.toList()
}

fun Route.saunaRoutes(pool: Pool) {
    val rooms = { pool.db.table("sauna_rooms") }
    val bookings = { pool.db.table("sauna_bookings") }
    fun JsonObject.shown() = this + mapOf("room_title" to rooms()[str("room_id").orEmpty()]?.str("title").orEmpty())
    fun busy(roomId: String, day: String, time: IntRange) = bookings().find {
        it.str("room_id") == roomId && it.str("day") == day && it.str("status") != "declined" &&
            it.minutes().first < time.last + 1 && time.first < it.minutes().last + 1
    }.isNotEmpty()

    get("sauna/calendar") {
        call.staff(pool, *SAUNA)
        val from = call.request.queryParameters["from"].orEmpty()
        val to = call.request.queryParameters["to"].orEmpty()
        val items = bookings().find { it.str("status") != "declined" && it.str("day").orEmpty() in from..to }
        call.reply(obj("rooms" to rooms().all(), "items" to items.sortedBy { it.str("time_from") }.map { it.shown() }))
    }
    get("sauna/requests") {
        call.staff(pool, *SAUNA)
        val items = bookings().find { it.str("status") in setOf("new", "prepay") || it.str("series_id") != null }
        call.reply(obj(
            "items" to items.sortedBy { it.str("day") }.map { it.shown() },
            "new" to items.count { it.str("status") == "new" },
            "prepay" to rooms().all().any { it["price"] != null },
        ))
    }
    post("sauna/requests") {
        call.staff(pool, *SAUNA)
        val body = call.body()
        val roomId = body.need("room_id")
        rooms()[roomId] ?: notFound("Номер не найден")
        val repeat = body["repeat"] as? JsonObject
        val days = daysOf(LocalDate.parse(body.need("day")), repeat).map { it.toString() }
        val (taken, free) = days.partition { busy(roomId, it, body.minutes()) }
        if (taken.isNotEmpty() && !body.bool("force")) {
            throw ApiFail(HttpStatusCode.Conflict, "conflict", "Занято дней: ${taken.size} из ${days.size}",
                obj("reason" to "sauna_busy", "busy" to taken, "free" to free.size))
        }
        val seriesId = repeat?.let { "ser" + System.nanoTime() }
        val seriesText = repeat?.let { EVERY[it.str("every")] }
        val row = obj(
            "room_id" to roomId, "time_from" to body.str("time_from"), "hours" to body.int("hours"), "status" to "confirmed",
            "name" to body.str("guest_name"), "phone" to body.str("guest_phone"), "email" to body.str("guest_email"),
            "adults" to body.int("adults"), "kids" to body.int("kids"), "comment" to body.str("comment"),
            "series_id" to seriesId, "series_text" to seriesText,
        )
        val made = free.map { bookings().add(row + mapOf("day" to it)) }
        call.reply(obj("id" to made.firstOrNull()?.str("id"), "series_id" to seriesId, "created" to made.size, "skipped" to taken, "series_text" to seriesText))
    }
    post("sauna/requests/purge") {
        call.staff(pool, *SAUNA)
        val old = LocalDate.now().minusDays(60).toString()
        call.reply(obj("deleted" to bookings().removeIf { it.str("status") == "declined" && it.str("day").orEmpty() < old }))
    }
    post("sauna/requests/{id}/decision") {
        call.staff(pool, *SAUNA)
        val b = bookings()[call.id()] ?: notFound("Заявка не найдена")
        val body = call.body()
        val status = body.need("status")
        val cost = b["cost"] as? JsonObject ?: obj()
        val amount = (body["prepay_amount"] as? JsonPrimitive)?.doubleOrNull ?: (cost["prepay"] as? JsonPrimitive)?.doubleOrNull
        val message = if (status == "prepay") "Предоплата за сауну ${b.str("day")} ${b.str("time_from")}: ${amount?.toLong() ?: 0} ₽" else null
        val changes = mutableMapOf<String, Any?>("status" to status, "admin_note" to body.str("note"))
        if (status == "prepay") changes += mapOf("prepay_message" to message, "cost" to cost + mapOf("prepay" to amount))
        if (status == "confirmed" && b.str("status") == "prepay") changes["cost"] = cost + mapOf("prepay_paid" to true)
        bookings().update(b.str("id")!!, changes)
        // No mail is sent in this stub. "mailed" is "sent" whenever the booking has an email and
        // "no_email" otherwise, whatever the decision.
        call.reply(obj("status" to status, "message" to message, "mailed" to if (b.str("email") != null) "sent" else "no_email"))
    }
    post("sauna/series/{id}/cancel") {
        call.staff(pool, *SAUNA)
        val today = LocalDate.now().toString()
        val visits = bookings().find { it.str("series_id") == call.id() && it.str("status") != "declined" && it.str("day").orEmpty() >= today }
        visits.forEach { bookings().update(it.str("id")!!, mapOf("status" to "declined")) }
        call.reply(obj("ok" to true, "canceled" to visits.size))
    }
}
