package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

/**
 * Wraps HTTP calls to the staff, role and certificate endpoints. Each member
 * builds a request on the shared client, runs it and returns either the
 * decoded body or the raw response.
 */
class ApiService(private val client: HttpClient) {

    /** DELETE staff/members/{id} */
    suspend fun removeStaff(id: String): RemoveStaffResponse =
        client.delete("staff/members/$id").body()

    /** POST staff/users/{id}/roles */
    suspend fun addUserRole(
        userId: String,
        role: String,
    ): RolesResponse =
        client
            .post("staff/users/$userId/roles") {
                // The role travels wrapped in a RoleRequest body, while the user id goes in the
                // path.
                setBody(RoleRequest(role))
            }.body()

    /** GET certificates/pending */
    suspend fun pendingCertificates(): CertificatesResponse = client.get("certificates/pending").body()

    /**
     * POST certificates/{id}/review.
     * A null [body] is sent as an empty body typed as [ReviewRequest].
     */
    suspend fun review(
        id: String,
        body: ReviewRequest?,
    ): HttpResponse =
        client.post("certificates/$id/review") {
            // The response is returned without decoding, so reading the status and any body is
            // left to the caller, unlike the other members, which call body().
            setBody(body)
        }
}
