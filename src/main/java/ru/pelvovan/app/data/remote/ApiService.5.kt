package ru.pelvovan.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class ApiService(
    private val client: HttpClient,
) {

    suspend fun getMe(): AuthMeResponse {
        val r = client.get("auth/me")
        return r.body()
    }

    // ─── Notifications ──────────────────────────────────────────────────────────

    suspend fun getNotifications(limit: Int = 30): NotificationsResponse {
        val r = client.get("notifications") {
            // Sent as a query parameter, e.g. notifications?limit=30 with the default.
            parameter("limit", limit)
        }
        return r.body()
    }

    suspend fun getNotificationsUnreadCount(): NotificationsUnreadCountResponse {
        val r = client.get("notifications/unread-count")
        return r.body()
    }

    /**
     * The id goes into the path unencoded, so it must not contain '/' or '?'.
     */
    suspend fun markNotificationRead(id: String): OkResponse {
        val r = client.post("notifications/$id/read") {
            contentType(ContentType.Application.Json)
            // The endpoint takes no fields, so an empty JSON object is sent to match the declared
            // JSON content type.
            setBody("{}")
        }
        return r.body()
    }

    suspend fun markNotificationsAllRead(): OkResponse {
        val r = client.post("notifications/read-all") {
            contentType(ContentType.Application.Json)
            setBody("{}")
        }
        return r.body()
    }

    // Регистрирует FCM device token для устройства.
    suspend fun registerFcmToken(fcmToken: String, deviceId: String): OkResponse {
        val r = client.post("notifications/device-token") {
            contentType(ContentType.Application.Json)
            setBody(FcmTokenRegisterRequest(fcmToken = fcmToken, deviceId = deviceId))
        }
        return r.body()
    }

    suspend fun lastReceipt(athleteId: String): LastReceiptResponse {
        val r = client.get("documents/receipts/last/$athleteId")
        return r.body()
    }

    suspend fun myReceipts(athleteId: String): ReceiptsResponse {
        val r = client.get("documents/receipts/mine/$athleteId")
        return r.body()
    }

    // Общие квитанции семьи.
    suspend fun familyReceipts(): ReceiptsResponse {
        // Same path as myReceipts, but without the trailing athlete id segment.
        val r = client.get("documents/receipts/mine")
        return r.body()
    }

}
