/*
 * Reply after creating a closure: its optional id plus the sessions_canceled and notified counts,
 * each zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PoolClosureCreated(
    val id: String? = null,
    @SerialName("sessions_canceled") val sessionsCanceled: Int = 0,
    val notified: Int = 0,
)
