package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Итог опознанного за день: сколько, на какую сумму и откуда. */
@Serializable
data class MoneyRecognizedTotals(
    val count: Int = 0,
    val amount: Double = 0.0,
    val via: MoneyRecognizedVia = MoneyRecognizedVia(),
)
