/*
 * Reply to a certificate upload: an id and a status, both empty by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CertificateUploadResponse(
    val id: String = "",
    val status: String = "",
)
