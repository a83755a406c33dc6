/*
 * Invite body with an optional phone and name.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GuardianInviteRequest(
    val phone: String? = null,
    val name: String? = null,
)
