package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CoachFamilyHint(
    val family: HintFamily? = null,
    val similar: List<HintFamily> = emptyList(),
)
