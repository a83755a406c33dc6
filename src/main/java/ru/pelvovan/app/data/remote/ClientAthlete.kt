/*
 * Athlete on a client row; both id and name are required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ClientAthlete(
    val id: String,
    val name: String,
)
