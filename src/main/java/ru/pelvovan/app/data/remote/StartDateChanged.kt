package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Месяц, чья квитанция поправлена сменой даты начала, и сумма теперь. */
@Serializable
data class StartDateChanged(val month: String, val now: Double = 0.0)
