package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MediaFile(
    val id: String,
    val mime: String = "",
    val name: String? = null,
) {
    /** Видео показывается плашкой и играется, фото — миниатюрой. */
    fun isVideo(): Boolean = mime.startsWith("video/")
}
