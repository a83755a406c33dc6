/*
 * Lesson counts for today and for the month, zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OwnerLessons(
    val today: Int = 0,
    val month: Int = 0,
)
