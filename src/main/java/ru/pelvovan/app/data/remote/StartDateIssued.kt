package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Квитанции, выставленные сменой даты начала. */
@Serializable
data class StartDateIssued(val months: List<StartDateIssuedMonth> = emptyList())
