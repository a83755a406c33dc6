package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Ключ из кабинета «Заботы». */
@Serializable
data class PersonalKeyRequest(val key: String)
