package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders

import ru.pelvovan.app.PickedFile

class ApiService(
    private val client: HttpClient,
) {
    // ---- Файлы ---------------------------------
    suspend fun uploadFile(
        file: PickedFile,
        kind: String,
        timeoutMillis: Long = 180_000L,
    ): UploadedFile = client.submitFormWithBinaryData(
        formData = formData {
            append("kind", kind)
            append("file", file.bytes, Headers.build {
                append(HttpHeaders.ContentType, file.mime)
                append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
            })
        },
    ) {
        url("files")
        timeout {
            requestTimeoutMillis = timeoutMillis
            // Socket timeout stays 60 s whatever timeoutMillis is, so a pause over 60 s between
            // packets fails the upload even when the total budget (180 s by default) is not used
            // up.
            socketTimeoutMillis = 60_000L
        }
    }.body()

    // ---- Справки -----------------------------------------------------------------
    suspend fun clearance(): CertificatesResponse = client.get("certificates/clearance").body()

    /**
     * Returns the raw response rather than a parsed body, so the caller decides how to read it.
     */
    suspend fun paperCertificate(body: PaperCertRequest): HttpResponse =
        client.post("certificates/paper") {
            setBody(body)
        }


}
