/*
 * Where to load a file from: its URL, the request headers and the MIME type.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaFileSource(
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val mime: String = "",
)
