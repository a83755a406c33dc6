package ru.pelvovan.app.ui.admin

import ru.pelvovan.app.data.remote.PeriodAmount

/** Согласие по спору о чеке: итоговая сумма, комментарий и разбивка по долгам и месяцам. */
data class DisputeAgreement(
    val amount: Int,
    val action: String? = null,
    val debts: List<PeriodAmount>? = null,
    val months: List<PeriodAmount>? = null,
    val next: PeriodAmount? = null,
)
