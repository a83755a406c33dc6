package ru.pelvovan.app.data.remote

import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import ru.pelvovan.app.PickedFile

/**
 * Sent as the body of action POSTs that carry no data, so they still send an empty JSON object.
 */
private const val EMPTY_JSON_BODY = "{}"

/** Открепляет привязку транзакции вручную: вернёт её в «не замечены». */
suspend fun ApiService.detachUnmatched(id: String) {
    client.post("subscriptions/unmatched/$id/detach") { setBody(EMPTY_JSON_BODY) }
}

/** Убирает транзакцию из «не замечены». */
suspend fun ApiService.dismissUnmatched(id: String) {
    client.post("subscriptions/unmatched/$id/dismiss") { setBody(EMPTY_JSON_BODY) }
}

// Таймауты загрузки выписки: на весь запрос и на сокет.
private const val STATEMENT_TIMEOUT_MS = 180_000L
private const val STATEMENT_SOCKET_TIMEOUT_MS = 60_000L

/** Загружает выписку банка и получает результат её разбора. */
suspend fun ApiService.uploadStatement(file: PickedFile): MoneyStatement {
    val response =
        client.submitFormWithBinaryData(
            url = "subscriptions/statement",
            formData =
                formData {
                    val fileHeaders = HeadersBuilder()
                    fileHeaders.append(HttpHeaders.ContentType, file.mime)
                    fileHeaders.append(
                        HttpHeaders.ContentDisposition,
                        """filename="${file.name}"""",
                    )
                    // The part name "file" comes from this key; the header only adds the filename.
                    append("file", file.bytes, fileHeaders.build())
                },
        ) {
            // These limits apply to this upload only, overriding client defaults; the whole
            // request may take up to 3 minutes, and a socket may sit idle up to 1 minute. Ktor
            // needs the HttpTimeout plugin installed for this.
            timeout {
                requestTimeoutMillis = STATEMENT_TIMEOUT_MS
                socketTimeoutMillis = STATEMENT_SOCKET_TIMEOUT_MS
            }
        }
    return response.body()
}
