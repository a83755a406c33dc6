package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PhotoConsentPage(
    val items: List<PhotoConsentRow> = emptyList(),
)
