package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.readRawBytes

// ── Зал славы (персонал) ──

/** Доска сезона; null — текущий сезон. */
suspend fun ApiService.hallBoard(season: String?): HallBoard =
    client.get("staff/hall") { season?.let { parameter("season", it) } }.body()

suspend fun ApiService.nominations(): NominationsResponse = client.get("staff/hall/nominations").body()

suspend fun ApiService.hallCandidates(season: String, code: String): HallCandidatesResponse =
    client.get("staff/hall/candidates") { parameter("season", season); parameter("nomination", code) }.body()

suspend fun ApiService.addNomination(form: NominationForm) {
    client.post("staff/hall/nominations") { setBody(form) }
}

suspend fun ApiService.editNomination(id: String, form: NominationForm) {
    client.patch("staff/hall/nominations/$id") { setBody(form) }
}

suspend fun ApiService.deleteNomination(id: String) {
    client.delete("staff/hall/nominations/$id")
}

suspend fun ApiService.awardTitle(body: AwardTitleRequest) {
    client.post("staff/hall/titles") { setBody(body) }
}

suspend fun ApiService.removeTitle(id: String) {
    client.delete("staff/hall/titles/$id")
}

/** Итоги сезона таблицей CSV. */
suspend fun ApiService.hallCsv(season: String): ByteArray =
    client.get("staff/hall.csv") { parameter("season", season) }.readRawBytes()
