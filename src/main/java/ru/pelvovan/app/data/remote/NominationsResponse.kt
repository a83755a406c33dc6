package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Номинации и правила присуждения. */
@Serializable
data class NominationsResponse(val items: List<HallNomination> = emptyList(), val rules: String? = null)
