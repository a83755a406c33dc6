package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

/** Откуда пришло опознанное: почта банка, загруженная выписка, вручную, разнесённое, после заведения ребёнка. */
@Serializable
data class MoneyRecognizedVia(
    val mail: Int = 0,
    val upload: Int = 0,
    val hand: Int = 0,
    val split: Int = 0,
    val late: Int = 0,
)
