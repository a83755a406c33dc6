/*
 * Dashboard counters: athletes, groups, pending requests and certificates, today's sessions and
 * unpaid. Each is zero when its key is absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Summary(
    val athletes: Int = 0,
    val groups: Int = 0,
    @SerialName("pending_requests") val pendingRequests: Int = 0,
    @SerialName("pending_certificates") val pendingCertificates: Int = 0,
    @SerialName("today_sessions") val todaySessions: Int = 0,
    val unpaid: Int = 0,
)
