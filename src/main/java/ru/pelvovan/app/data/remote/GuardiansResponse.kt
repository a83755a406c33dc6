/*
 * Guardians reply holding four lists of Guardian, GuardianInvite, GuardianAccessRequest and
 * GuardianAsked, each empty when the key is missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GuardiansResponse(
    val guardians: List<Guardian> = emptyList(),
    val invites: List<GuardianInvite> = emptyList(),
    val requests: List<GuardianAccessRequest> = emptyList(),
    val asked: List<GuardianAsked> = emptyList(),
)
