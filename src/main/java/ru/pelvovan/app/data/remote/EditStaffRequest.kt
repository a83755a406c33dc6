/*
 * Staff edit body; its property names are already snake_case, so they serialize without
 * SerialName.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EditStaffRequest(
    val phone: String? = null,
    val last_name: String? = null,
    val first_name: String? = null,
    val middle_name: String? = null,
)
