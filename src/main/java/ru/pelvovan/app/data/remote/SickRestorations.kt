package ru.pelvovan.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сводка восстановлений за период: итог, строки, разбивка по группам и по месяцам.
 */
@Serializable
data class SickRestorations(
    val total: RestorationRow = RestorationRow(),
    val items: List<RestorationRow> = emptyList(),
    @SerialName("by_group") val byGroup: List<RestorationRow> = emptyList(),
    @SerialName("by_month") val byMonth: List<RestorationRow> = emptyList(),
)
