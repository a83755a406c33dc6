/*
 * Serializable body; expoToken is written under the JSON key "token", and platform defaults to
 * "android".
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(@SerialName("token") val expoToken: String, val platform: String = "android", val app: String)
