/*
 * Coach education as university and faculty strings, empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachEducation(
    val university: String = "",
    val faculty: String = "",
)
