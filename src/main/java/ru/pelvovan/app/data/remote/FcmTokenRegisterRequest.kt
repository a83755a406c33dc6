/*
 * Body registering an fcm_token string for a device_id; both fields are required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FcmTokenRegisterRequest(
    @SerialName("fcm_token") val fcmToken: String,
    @SerialName("device_id") val deviceId: String,
)
