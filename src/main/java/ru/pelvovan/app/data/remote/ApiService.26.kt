package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import ru.pelvovan.app.BuildConfig

// Network calls for papers, notifications, events and group registration,
// all made through the shared HTTP client.
class ApiService(private val client: HttpClient) {

    suspend fun documentsPapers(athleteId: String): PapersResponse =
        client.get("documents/papers") { parameter("athlete_id", athleteId) }.body()

    /**
     * Returns the raw response unread so the caller can stream or save the file; the URL is passed
     * through unchanged.
     */
    suspend fun documentDownload(url: String): HttpResponse =
        client.get(url)

    suspend fun uploadPaper(athleteId: String, body: PaperRequest): HttpResponse =
        client.post("documents/papers/$athleteId") { setBody(body) }

    suspend fun uploadProfileImage(profileId: String, filename: String, bytes: ByteArray): HttpResponse =
        client.submitFormWithBinaryData(
            formData = formData {
                append(
                    "file",
                    bytes,
                    io.ktor.http.Headers.build {
                        // Every upload is labelled image/jpeg, whatever format the bytes hold.
                        append(io.ktor.http.HttpHeaders.ContentType, "image/jpeg")
                        append(io.ktor.http.HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                    }
                )
            }
        ) {
            // The upload URL is built in full from the API base URL, unlike the relative paths the
            // other calls pass to the client.
            url(appUrl(BuildConfig.API_BASE_URL, "me/image/$profileId"))
        }

    suspend fun markProfileSeen(): HttpResponse =
        client.post("me/proof_of_seeing_profile")

    suspend fun notifications(): NotificationsResponse =
        client.get("notifications").body()

    suspend fun markNotificationsRead(): HttpResponse =
        client.post("notifications/read")

    suspend fun removeNotification(id: String): HttpResponse =
        client.delete("notifications/$id")

    suspend fun clearNotifications(): HttpResponse =
        client.post("notifications/clear") { setBody(mapOf("all" to true)) }

    suspend fun events(): EventsResponse =
        client.get("events").body()

    suspend fun signUpForEvent(eventId: String, athleteId: String): HttpResponse =
        client.post("events/$eventId/signup") { setBody(EventSignupRequest(athleteId)) }

    /**
     * Cancelling names the athlete in the path, while signing up sends the same id in the request
     * body.
     */
    suspend fun cancelEventSignup(eventId: String, athleteId: String): HttpResponse =
        client.delete("events/$eventId/signup/$athleteId")

    suspend fun register(groupId: String, from: String, to: String): RegisterResponse =
        client.get("groups/$groupId/register") {
            // The range bounds are sent as given, without format checks.
            parameter("from", from)
            parameter("to", to)
        }.body()

}
