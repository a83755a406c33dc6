/*
 * List of role strings, empty when absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RolesResponse(
    val roles: List<String> = emptyList(),
)
