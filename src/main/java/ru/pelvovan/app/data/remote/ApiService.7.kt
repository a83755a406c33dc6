package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url

// Suspending HTTP calls to the backend API through the shared Ktor client.
class ApiService(
    private val client: HttpClient,
) {
    suspend fun uploadCertificate(body: CertificateRequest): CertificateUploadResponse =
        client.post { url("certificates"); setBody(body) }.body()

    /**
     * Each filter is optional; with no arguments the request goes to "groups" with no query
     * parameters.
     */
    suspend fun groups(mine: Int? = null, year: Int? = null, free: Int? = null): GroupsResponse =
        client.get {
            url("groups")
            // A null value adds no parameter, so an unset filter is omitted rather than sent
            // empty.
            mine?.let { parameter("mine", it) }
            year?.let { parameter("year", it) }
            free?.let { parameter("free", it) }
        }.body()

    suspend fun pendingReviews(): PendingReviewsResponse = client.get { url("reviews/pending") }.body()
}
