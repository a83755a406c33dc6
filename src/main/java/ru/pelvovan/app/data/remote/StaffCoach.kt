/*
 * Coach entry in staff lists: id and name are required, the marks are optional, and groups
 * defaults to zero.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StaffCoach(
    val id: String,
    val name: String,
    val mark: String? = null,
    val own: String? = null,
    @SerialName("schedule_mark") val scheduleMark: String? = null,
    val groups: Int = 0,
)
