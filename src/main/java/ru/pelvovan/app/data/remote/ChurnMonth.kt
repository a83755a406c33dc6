/*
 * One month's active and churned counts; month is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ChurnMonth(
    val month: String,
    val active: Int = 0,
    val churned: Int = 0,
)
