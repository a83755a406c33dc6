package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody

class ApiService(private val client: HttpClient) {

    suspend fun saveDocuments(athleteId: String, data: Map<String, String>, updatedAt: String): DocumentsSaveResponse =
        client.put("documents/athlete/$athleteId") {
            setBody(DocumentsSaveRequest(data, updatedAt))
        }.body()

    /**
     * Бинарное получение файла с сервера. Возвращает (raw bytes, MIME-тип из заголовка
     * Content-Type без параметров; при отсутствии заголовка — application/octet-stream).
     */
    suspend fun documentBytes(athleteId: String, kind: String): Pair<ByteArray, String> {
        val response = client.get("documents/athlete/$athleteId/$kind")
        val contentType = response.headers[io.ktor.http.HttpHeaders.ContentType]
            ?: "application/octet-stream"
        // The body is read as raw bytes whatever the declared type, so text bodies are not decoded
        // here.
        val bytes = response.body<ByteArray>()
        // For example, "application/pdf; name=a.pdf" becomes "application/pdf". A value without
        // ';' is kept whole, only trimmed.
        return bytes to contentType.substringBefore(';').trim()
    }

    suspend fun papers(athleteId: String): PapersResponse =
        client.get("documents/papers/$athleteId").body()
}
