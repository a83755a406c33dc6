package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Шифр тренера в сетке дорожек и его имя. */
@Serializable
data class LanesCoachMark(
    val mark: String,
    val name: String = "",
)
