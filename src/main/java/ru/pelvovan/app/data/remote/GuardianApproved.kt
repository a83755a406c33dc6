/*
 * Approval reply holding only ok, which is true by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GuardianApproved(
    val ok: Boolean = true,
)
