package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Квитанция за месяц после ручного пересчёта больничного: было, стало, оплачено, переплата. */
@Serializable
data class SickCellResult(
    val period: String = "",
    val amount: Double = 0.0,
    val was: Double = 0.0,
    val changed: Boolean = false,
    val paid: Double = 0.0,
    val overpay: Double = 0.0,
    val into: SickCellInto? = null,
)
