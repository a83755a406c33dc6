package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Квитанция месяца после ручного перерасчёта по справке: сумма до и после, переплата. */
@Serializable
data class SickCellResult(
    val period: String = "",
    val changed: Boolean = false,
    val amount: Double = 0.0,
    val was: Double = 0.0,
    val paid: Double = 0.0,
    val overpay: Double = 0.0,
    val into: SickCellInto? = null,
)
