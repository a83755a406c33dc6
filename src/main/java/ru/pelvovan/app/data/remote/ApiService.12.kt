package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse

// HTTP calls for reminders and staff management: sending a reminder,
// listing staff, adding a staff member, and editing one.
class ApiService(private val client: HttpClient) {

    suspend fun remind(body: RemindRequest): RemindResponse =
        client.post("dashboard/remind") { setBody(body) }.body()

    suspend fun staff(): StaffResponse = client.get("staff/members").body()

    /**
     * Returns the raw response without decoding a body, so callers read the status themselves.
     */
    suspend fun addStaff(body: NewStaffRequest): HttpResponse = client.post("staff/members") { setBody(body) }

    /**
     * Sends a partial update to the member whose id is placed in the path.
     */
    suspend fun editStaff(id: String, body: EditStaffRequest): HttpResponse =
        client.patch("staff/members/$id") { setBody(body) }

}
