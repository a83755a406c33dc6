/*
 * Reply to a photo-consent answer; a missing ok decodes as true.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentAnswer(
    val ok: Boolean = true,
)
