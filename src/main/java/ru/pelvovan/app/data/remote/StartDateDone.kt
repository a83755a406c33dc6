package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StartDateDone(
    val date: String = "",
    val changed: Boolean = false,
    val issued: Int = 0,
    val notified: Boolean = false,
    val facts: StartDateFacts? = null,
)
