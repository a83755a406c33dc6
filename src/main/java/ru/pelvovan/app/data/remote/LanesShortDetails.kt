package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** `details` ответа 409 `lanes_short`: часы, где дорожек не хватило, и варианты делёжки. */
@Serializable
data class LanesShortDetails(
    val reason: String = "",
    val lanes: Int = 0,
    val short: List<LanesShortHour> = emptyList(),
)
