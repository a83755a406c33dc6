package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes

// ── Мероприятия глазами персонала ──

suspend fun ApiService.staffEvents(): StaffEventsResponse = client.get("staff/events").body()

suspend fun ApiService.eventRoster(id: String): EventRosterResponse = client.get("staff/events/$id/roster").body()

suspend fun ApiService.createEvent(form: EventForm): EventCreated = client.post("staff/events") { setBody(form) }.body()

suspend fun ApiService.editEvent(id: String, form: EventForm) {
    client.patch("staff/events/$id") { setBody(form) }
}

suspend fun ApiService.deleteEvent(id: String) {
    client.delete("staff/events/$id")
}

suspend fun ApiService.markEventPaid(eventId: String, athleteId: String) {
    client.post("staff/events/$eventId/paid/$athleteId")
}

suspend fun ApiService.unmarkEventPaid(eventId: String, athleteId: String) {
    client.delete("staff/events/$eventId/paid/$athleteId")
}

/** Квитанции мероприятия одним PDF; с [athleteId] — только его. */
suspend fun ApiService.eventReceipts(eventId: String, athleteId: String?): ByteArray =
    client.get("staff/events/$eventId/receipts.pdf") { athleteId?.let { parameter("athlete_id", it) } }.readRawBytes()
