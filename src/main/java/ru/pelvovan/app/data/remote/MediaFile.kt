package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaFile(
    val id: String,
    val mime: String = "",
    val name: String? = null,
) {
    val isVideo: Boolean get() = mime.startsWith("video/")
}
