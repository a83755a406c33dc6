/*
 * Per-month sick cells with a max value; both default when their keys are absent.
 */
package ru.pelvovan.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SickCells(
    val months: List<SickCell> = emptyList(),
    val max: Double = 0.0,
)
