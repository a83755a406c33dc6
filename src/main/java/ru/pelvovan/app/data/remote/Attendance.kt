/*
 * Attendance counts for held, attended and missed, each zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Attendance(
    val held: Int = 0,
    val attended: Int = 0,
    val missed: Int = 0,
)
