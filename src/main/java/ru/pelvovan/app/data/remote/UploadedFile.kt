/*
 * Uploaded file reference: a required id, an optional url and mime, and a size of zero by default.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UploadedFile(
    val id: String,
    val url: String? = null,
    val mime: String? = null,
    val size: Long = 0,
)
