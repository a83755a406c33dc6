package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Period of a sick-decisions reply: its first day ("yyyy-MM-dd") and label (e.g. "2025/26"). */
@Serializable
data class SickPeriod(
    val from: String = "",
    val label: String = "",
)
