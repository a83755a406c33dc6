package ru.pelvovan.app.ui.admin

/**
 * Прошлый месяц в согласии по спору: вид строки («debt» — долг, «own» — свой месяц, «into» — вошёл
 * в эту квитанцию), месяц, цена, уже оплачено, вошедшее из других месяцев и долг.
 */
data class DisputePastRow(
    val kind: String,
    val period: String,
    val price: Double,
    val paid: Double,
    val inner: Double,
    val owed: Double = 0.0,
)
