/*
 * Request body wrapping the CoachProfileData to submit; data is required.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachProfileRequest(
    val data: CoachProfileData,
)
