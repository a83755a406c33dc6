/*
 * Counts of athletes, families, coaches and admins, zero when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OwnerPeople(
    val athletes: Int = 0,
    val families: Int = 0,
    val coaches: Int = 0,
    val admins: Int = 0,
)
