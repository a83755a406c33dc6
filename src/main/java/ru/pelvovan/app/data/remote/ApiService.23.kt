package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders

class ApiService(
    private val client: HttpClient,
) {

    // ---- Группы ----

    /** Перемещение участника между группами (POST /groups/{id}/move-in). */
    suspend fun moveIn(groupId: String, body: MoveInRequest): MoveInResponse =
        client.post("groups/$groupId/move-in") { setBody(body) }.body()

    // ---- Файлы (GET /files/{id}) ----
    // Content-Type берём из заголовка ответа, без параметров после ';'.

    suspend fun fileBytes(id: String): Pair<ByteArray, String> {
        val response = client.get("files/$id")
        // Without a Content-Type header, the bytes are labelled as generic binary rather than
        // failing.
        val contentType = response.headers[HttpHeaders.ContentType] ?: "application/octet-stream"
        // Parameters after ';' are dropped and spaces trimmed, so "text/html; charset=utf-8"
        // becomes "text/html".
        val mime = contentType.substringBefore(';').trim()
        // The MIME type comes from the response headers, not from the file bytes.
        return response.body<ByteArray>() to mime
    }

    // ---- Карточка спортсмена ----

    /** Карточка спортсмена (GET /staff/athletes/{id}). */
    suspend fun athleteCard(athleteId: String): AthleteCard =
        client.get("staff/athletes/$athleteId").body()

}
