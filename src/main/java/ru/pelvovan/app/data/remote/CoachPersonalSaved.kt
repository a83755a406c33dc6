/*
 * Response wrapping a CoachPersonal, which falls back to an empty CoachPersonal() when the key is
 * missing.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachPersonalSaved(
    val personal: CoachPersonal = CoachPersonal(),
)
